package com.inet.store.client.shared;

import com.inet.annotations.InternalApi;

import java.util.function.Predicate;

/**
 * Contains filter information for a search.
 */
@InternalApi
public interface PluginStoreFilter extends Predicate<String>
{

}

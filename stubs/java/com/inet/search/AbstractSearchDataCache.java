// Stand-in for the host platform: the source of the entries an IndexSearchEngine indexes.
package com.inet.search;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Iterates the entities to index and maps each to its values by tag name. Only {@code get(tagName)} is called on the
 * returned maps.
 * @param <T> the entity type
 */
public abstract class AbstractSearchDataCache<T> implements Iterable<T>
{
    /**
     * @param entity an entity of this cache
     * @return the values of the entity, keyed by tag name
     */
    public abstract Map<String, Object> getCacheEntry( @Nonnull Object entity );
}

package com.inet.store.client.shared;

import com.inet.annotations.JsonData;

/**
 * Source where we got this plugin from
 */
@JsonData
public enum InstallSource
{
    /**
     * Published release channel.
     */
    Release,
    Beta,
    SideLoad,
    Unknown
}

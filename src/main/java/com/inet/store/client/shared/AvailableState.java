package com.inet.store.client.shared;

import com.inet.annotations.InternalApi;

/**
 * State of a plugin.
 */
@InternalApi
public enum AvailableState
{
    /**
     * Installed and enabled. The remaining constants describe the other states a plugin can be
     * reported in.
     */
    Activated,
    Deactivated,
    Installable,
    Updateable,
    /**
     * Any action has started to install/uninstall/activate/deactivate a plugin
     */
    InProgress
}

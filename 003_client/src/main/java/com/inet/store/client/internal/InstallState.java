package com.inet.store.client.internal;

/**
 * The install state of a plugin
 */
enum InstallState
{

                  /**
                   * Plugin is installed.
                   */
                  Installed, /**
                              * Plugin is uninstalled.
                              */
                  Uninstalled;
}

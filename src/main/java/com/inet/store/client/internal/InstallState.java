/*
 * Two-valued state: a plugin is installed or uninstalled.
 */
package com.inet.store.client.internal;

enum InstallState{
    Installed,
    Uninstalled;
}

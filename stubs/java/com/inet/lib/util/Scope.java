// Stand-in for the host platform: a scope that is ended by close() (try-with-resources).
package com.inet.lib.util;

@FunctionalInterface
public interface Scope extends AutoCloseable
{
    @Override
    void close();
}

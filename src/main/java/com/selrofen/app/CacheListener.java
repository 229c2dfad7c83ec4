/*
 * Callback through which a cache map reports each entry's new state with its address.
 */
package com.selrofen.app;

/**
 * Told by a cache map when an entry's state changes.
 */
public interface CacheListener {
    void onStatusChanged(String uri, CacheState status);
}

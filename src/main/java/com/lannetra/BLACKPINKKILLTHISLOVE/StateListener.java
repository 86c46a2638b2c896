/*
 * Callback for a change in the cache state of the item with the given uri.
 */
package com.lannetra.BLACKPINKKILLTHISLOVE;

public interface StateListener
{
    void onStateChanged(String uri, CacheItem.CacheState state);
}

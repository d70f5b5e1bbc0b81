package com.selvirex.RayControl;

/**
 * ObjectPool calls create four times when built, and calls recycle from releaseAll.
 */
public interface PoolFactory {


    /**
     *  Creates pool objects
     */
    public Object create();


    /**
     * Disposes of released pool objects.
     */
    public void recycle (Object item);
}

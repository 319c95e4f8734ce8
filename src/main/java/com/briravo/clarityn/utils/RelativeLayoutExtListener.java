package com.briravo.clarityn.utils;

/**
 * Notified when the layout of a RelativeLayoutExt changes
 */
public interface RelativeLayoutExtListener {
    /**
     * The changed layout is passed in, so one listener can serve several layouts.
     */
    void onLayoutChanged(RelativeLayoutExt rl);
}

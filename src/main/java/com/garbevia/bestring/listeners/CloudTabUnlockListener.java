package com.garbevia.bestring.listeners;

/**
 * Called once the server has released the lock on a cloud tab.
 */
public interface CloudTabUnlockListener {
    void onTabUnlocked();
}

package utils;

import util.TapCounter;

/**
 * An action unlocked by a number of quick clicks (a TapCounter driven by tick()).
 */
public class DelayedAction extends TapCounter {

    public DelayedAction(int clicks, Runnable action, long windowMs) {
        super(clicks, action, windowMs);
    }

    public void tick() {
        tap();
    }
}

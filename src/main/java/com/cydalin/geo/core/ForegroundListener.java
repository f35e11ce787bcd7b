/*
 * Declares a callback that receives a flag; MainApplication calls it only when the foreground
 * state flips.
 */
package com.cydalin.geo.core;

public interface ForegroundListener {
    void onForegroundChanged(boolean inForeground);
}

/*
 * Callback for a state change, told whether it was a recovery from an error.
 */
package com.melrinia.util;

public interface StateListener{
    
    public void onStateChanged(boolean restoredFromError);
}

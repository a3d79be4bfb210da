/*
 * Callback pair for reporting a cancel or a confirm action.
 */
package com.dravibex.iwop.Camera;

public interface TypeLisenter {
    public void cancel();
    public void confirm();
}

/*
 * Checked exception that carries a message and an offline flag.
 */
package com.dravibex.iwop.handler.error;

public class SsoException extends Exception {
    public boolean isOffLine;

    public SsoException(String msg, boolean isOffLine) {
        super(msg);
        this.isOffLine = isOffLine;
    }
}

package com.dravibex.iwop.general;

/**
 * state: 0 started or running, 1 queue drained or stopped.
 */
public class EventTaskStateChange {
    public int state;

    public EventTaskStateChange(int state) {
        this.state = state;
    }
}

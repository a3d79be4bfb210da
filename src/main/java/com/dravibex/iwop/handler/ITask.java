package com.dravibex.iwop.handler;

/**
 * A queued background task.
 */
public interface ITask {
    void run();

    /**
     * Asks the task to stop; returns true when it can still be stopped.
     */
    boolean block(BlockTaskCallback callback);
}

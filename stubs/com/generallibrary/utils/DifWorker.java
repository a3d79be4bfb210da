// Stand-in for the general library's DifWorker: runs tasks on a shared pool of background (daemon) threads.
package com.generallibrary.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DifWorker {
    private static final DifWorker INSTANCE = new DifWorker();
    private final ExecutorService mExecutor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "DifWorker");
        t.setDaemon(true);
        return t;
    });

    public static DifWorker getInstance() {
        return INSTANCE;
    }

    public void executeTask(Runnable task) {
        mExecutor.execute(task);
    }
}

/*
 * Runs as a worker thread that takes tasks one at a time from a shared blocking queue and runs
 * each on this thread. While a task runs it is held as the current task, so other threads can
 * match it or block it. After each task that leaves the queue empty, the thread posts an
 * EventTaskStateChange built with 1 on the default EventBus.
 */
package com.dravibex.iwop.handler;

import com.generallibrary.utils.Logger;
import com.dravibex.iwop.general.EventTaskStateChange;

import java.util.concurrent.BlockingQueue;

import org.greenrobot.eventbus.EventBus;

public class UploadTaskExecutor extends Thread {
	private boolean isRunning = true;
	private BlockingQueue<ITask> taskQueue;
	private ITask mCurrentTask;

	public UploadTaskExecutor(BlockingQueue<ITask> queue) {
		taskQueue = queue;
		Logger.i(1, "new thread not running:" + this);
	}

	public void blockTask(ITask task, BlockTaskCallback btCallback) {
		// The field is read once into a local so that the null check and the block call see the
		// same task, even if run() clears the field meanwhile.
		ITask currentTask = mCurrentTask;
		// Blocks only when the running task equals the given one; otherwise the callback is never
		// called.
		if (currentTask != null && task.equals(currentTask)) {
			currentTask.block(btCallback);
		}
	}

	public void blockTask() {
		ITask currentTask = mCurrentTask;
		if (currentTask != null) {
			// Both callback bodies are empty, so the outcome of the block is ignored.
			currentTask.block(new BlockTaskCallback() {
				@Override
				public void onNotContain() {

				}

				@Override
				public void onBlocked(boolean isBlocked, String msg, boolean isDataUploaded) {

				}

			});
		}
	}

	public boolean isContainsCurrentTask(ITask task) {
		return mCurrentTask != null && task.equals(mCurrentTask);
	}

	public void quit() {
		Logger.i(1, "thread quit");
		// The flag is cleared before the interrupt, so a thread waiting in take() wakes, sees
		// false in the catch and returns.
		isRunning = false;
		this.interrupt();
	}

	public boolean isRunning() {
		return isRunning;
	}

	@Override
	public void run() {
		Logger.i(1, "running:" + this);
		Logger.i(1, "method run");
		while (isRunning) {
			Logger.i(1, "running");
			ITask task;
			try {
				task = taskQueue.take();
				mCurrentTask = task;
			} catch (InterruptedException e) {
				// An interrupt while the flag is still set only restarts the wait; after quit()
				// the thread sets its interrupt status again and ends.
				if (isRunning) {
					continue;
				} else {
					interrupt();
					return;
				}
			}
			// A task already taken still runs to completion after quit(), because the flag is
			// checked only when the loop comes round.
			task.run();
			mCurrentTask = null;
			// Each worker checks this on its own, so with several workers sharing one queue the
			// event can be posted more than once.
			if (taskQueue.size() == 0) {
				EventTaskStateChange event = new EventTaskStateChange(1);
				EventBus.getDefault().post(event);
				Logger.i(1, "post end");
			}
		}

	}
}

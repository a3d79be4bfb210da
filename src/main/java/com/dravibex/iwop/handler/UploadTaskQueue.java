/*
 * Keeps one shared LinkedBlockingQueue of upload tasks and a fixed array of UploadTaskExecutor
 * workers that all take from it. add() skips a task equal to one already queued or running, and
 * start() or startIfNotRunning() fill the worker slots. pause() empties the queue and blocks
 * running tasks, while stop() tells every worker to quit once its current task is done. remove()
 * finds a task by id and either drops it from the queue or has the worker running it block it.
 */
package com.dravibex.iwop.handler;

import com.generallibrary.utils.Logger;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class UploadTaskQueue {
	private BlockingQueue<ITask> mTaskQueue;
	private UploadTaskExecutor[] mTaskExecutors;

	public UploadTaskQueue(int executorSize) {
		mTaskQueue = new LinkedBlockingQueue<ITask>();
		// Slots stay null until one of the start methods fills them.
		mTaskExecutors = new UploadTaskExecutor[executorSize];
	}

	/*
	 * 若有线程运行，则不做任何事情，避免重新生成线程
	 */
	public void startIfNotRunning() {
		for (int i = 0; i < mTaskExecutors.length; i++) {
			if (mTaskExecutors[i] == null) {
				Logger.i(1, "task" + i + " null");
				mTaskExecutors[i] = new UploadTaskExecutor(mTaskQueue);
				mTaskExecutors[i].start();
			}
			// A worker whose flag is false but whose thread still reports RUNNABLE is left in its
			// slot until a later call.
			if (!mTaskExecutors[i].isRunning()) {
				Logger.i(1, "state:" + mTaskExecutors[i].getState());
				if (mTaskExecutors[i].getState() != Thread.State.RUNNABLE) {
					mTaskExecutors[i] = new UploadTaskExecutor(mTaskQueue);
					mTaskExecutors[i].start();
				}
			}
		}
	}

	/*
	 * 开启线程，无论是否已经运行
	 */
	public void start() {
		// Old workers are told to quit but are replaced without waiting, so one may finish its
		// current task alongside the new workers.
		stop();
		for (int i = 0; i < mTaskExecutors.length; i++) {
			mTaskExecutors[i] = new UploadTaskExecutor(mTaskQueue);
			mTaskExecutors[i].start();
		}
	}

	/*
	 * 直接停止
	 */
	public void pause() {
		// The queue is cleared before blocking, so workers take no new task once the running ones
		// are blocked.
		mTaskQueue.clear();
		if (mTaskExecutors != null) {
			for (UploadTaskExecutor uploadTaskExecutor : mTaskExecutors) {
				if (uploadTaskExecutor != null) {
					uploadTaskExecutor.blockTask();
				}
			}
		}
	}

	/*
	 * 完成当前任务后关闭，但不删除任务List
	 */
	public void stop() {
		if (mTaskExecutors != null) {
			for (UploadTaskExecutor uploadTaskExecutor : mTaskExecutors) {
				if (uploadTaskExecutor != null) {
					uploadTaskExecutor.quit();
				}
			}
		}
	}

	public synchronized <T extends ITask> int add(T task) {
		Logger.i(1, "add,ext:" + Arrays.toString(mTaskExecutors));
		// Duplicates are judged by equals(), against both the queue and each worker's current
		// task.
		if (!mTaskQueue.contains(task)) {
			boolean isTaskRunning = false;
			for (UploadTaskExecutor uploadTaskExecutor : mTaskExecutors) {
				if (uploadTaskExecutor != null
						&& uploadTaskExecutor.isContainsCurrentTask(task)) {
					isTaskRunning = true;// 存在这个任务，并在执行中！
				}
			}
			if (!isTaskRunning) {
				Logger.i(1, ((UploadTask) task).taskId + "正在执行");
				mTaskQueue.add(task);
			}
		}
		// Returns the queue size in every case, including when the task was skipped.
		return mTaskQueue.size();
	}

	public synchronized void remove(int taskId, BlockTaskCallback btCallback) {
		// Builds a probe carrying only the id, used to match with contains() and remove().
		ITask task = new UploadTask(taskId, null);
		if (mTaskQueue.contains(task)) {
			mTaskQueue.remove(task);
			if (btCallback != null) {
				// A task that was still queued is dropped at once: reported as blocked, with no
				// message and isDataUploaded false.
				btCallback.onBlocked(true, null, false);
			}
		} else {
			// The task is not queued but is running: every worker is asked, and only the one whose
			// current task matches acts on the callback.
			if (isContains(task)) {
				for (UploadTaskExecutor uploadTaskExecutor : mTaskExecutors) {
					uploadTaskExecutor.blockTask(task, btCallback);
				}
			} else {
				if (btCallback != null) {
					btCallback.onNotContain();
				}
			}
		}
	}

	private boolean isContains(ITask task) {
		for (UploadTaskExecutor uploadTaskExecutor : mTaskExecutors) {
			if (uploadTaskExecutor != null
					&& uploadTaskExecutor.isContainsCurrentTask(task)) {
				return true;
			}
		}
		return false;
	}

	/*
	 * 移除当前队列中还未执行的任务
	 */
	public void clear() {
		mTaskQueue.clear();
	}

	public boolean isRunning() {
		Logger.i(1, "isRunning,ext:" + Arrays.toString(mTaskExecutors));
		// True only when every slot holds a worker with its flag set and the queue is not empty;
		// live workers with an empty queue give false.
		boolean isRunning = true;
		for (UploadTaskExecutor uploadTaskExecutor : mTaskExecutors) {
			if (uploadTaskExecutor == null) {
				isRunning = false;
			} else if (!uploadTaskExecutor.isRunning()) {
				isRunning = false;
			}
		}
		if (mTaskQueue.size() == 0) {
			isRunning = false;
		}
		return isRunning;
	}

}

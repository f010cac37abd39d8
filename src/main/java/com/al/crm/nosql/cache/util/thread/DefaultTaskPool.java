/*
 * Runs each infinite-loop task on its own thread from a ThreadPoolExecutor with 2 core threads, 20
 * maximum threads and a SynchronousQueue, so no task ever waits in a queue. New threads are
 * limited to one per 5 seconds unless the caller forces one. Idle tasks are allowed to quit at
 * most once per 5 seconds, and only while the threads not already granted an exit stay above the
 * core size. The tasks list tracks running tasks so that stopAllThreads can flag them before
 * shutdownNow.
 */
package com.al.crm.nosql.cache.util.thread;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultTaskPool implements IInfiniteLoopTaskPool {

	private static Logger log = LoggerFactory.getLogger(DefaultTaskPool.class);

	// 任务不会结束，不能排队等待线程，每个任务直接使用一个新线程
	private ThreadPoolExecutor asynTaskPool = new ThreadPoolExecutor(2, 20, 0l, TimeUnit.MILLISECONDS, new SynchronousQueue<Runnable>());

	private List<AbstractInfiniteLoopTask> tasks = new CopyOnWriteArrayList<AbstractInfiniteLoopTask>();

	private byte[] lockCretaeNewThread = new byte[0];

	private byte[] quitLock = new byte[0];

	/**
	 * Counts tasks granted a quit that have not yet reported through handlThreadQuit; this count
	 * is subtracted from the pool size when deciding further grants.
	 */
	private AtomicInteger applyForQuitCnt = new AtomicInteger(0);

	private AtomicLong lastNewThreadTime = new AtomicLong(0);

	private AtomicLong lastApplyTime = new AtomicLong(0);

	public void newAndStartThread(AbstractInfiniteLoopTask task, boolean createImmediately) {
		synchronized (lockCretaeNewThread) {
			// Example: a request that is not forced, arriving 3000 ms after the last one, returns
			// silently, while one arriving at 6000 ms proceeds; the timestamp is updated even if
			// the executor then rejects the task.
			if (!createImmediately && System.currentTimeMillis() - lastNewThreadTime.longValue() < 5 * 1000)
				return;
			this.lastNewThreadTime.getAndSet(System.currentTimeMillis());
			// The task is added before execute so it is tracked as soon as it runs, and it is
			// removed again on rejection when 20 threads are busy or the pool is shut down.
			tasks.add(task);
			try {
				asynTaskPool.execute(task);
			} catch (RejectedExecutionException e) {
				tasks.remove(task);
				log.warn("Threads is >= maxThreads[" + asynTaskPool.getMaximumPoolSize() + "] or pool is stopped, can't new a thread again.");
			}
		}
	}

	public boolean applyForQuit() {
		synchronized (quitLock) {
			// Example: with pool size 5, 2 quits already granted and a core of 2, 5-2=3 is above
			// 2, so one more quit is granted; with 3 granted, 5-3=2 is not above 2, so the request
			// is refused.
			if (System.currentTimeMillis() - lastApplyTime.longValue() < 5 * 1000 || ((asynTaskPool.getPoolSize() - applyForQuitCnt.intValue()) <= asynTaskPool.getCorePoolSize()))
				return false;
			else {
				applyForQuitCnt.incrementAndGet();
				lastApplyTime.getAndSet(System.currentTimeMillis());
				return true;
			}
		}
	}

	public int getMinThreads() {
		return asynTaskPool.getCorePoolSize();
	}

	public int getSize() {
		return asynTaskPool.getPoolSize();
	}

	public void handlThreadQuit(AbstractInfiniteLoopTask task) {
		tasks.remove(task);
		// 被stopAllThreads停止的任务没有申请过退出
		synchronized (quitLock) {
			// This guard keeps the count from dropping below zero.
			if (applyForQuitCnt.intValue() > 0)
				applyForQuitCnt.decrementAndGet();
		}
	}

	public void setMaxThreads(int maxThreads) {
		this.asynTaskPool.setMaximumPoolSize(maxThreads);
	}

	public void setMinThreads(int minThreads) {
		this.asynTaskPool.setCorePoolSize(minThreads);
	}

	public void stopAllThreads() {
		for (AbstractInfiniteLoopTask task : tasks) {
			task.setStoped(true);
		}
		// Tasks are flagged first so each loop ends at its next check, and shutdownNow then
		// interrupts the worker threads.
		this.asynTaskPool.shutdownNow();
	}

}

/*
 * Starts a plain Thread for each task and tracks the tasks in taskPool, enforcing its own
 * minThreads and maxThreads counts rather than relying on an executor. newAndStartThread refuses
 * once maxThreads tasks are tracked, and otherwise limits new threads to one per 5 seconds unless
 * the caller forces one. applyForQuit lets idle tasks leave while the tracked tasks minus the
 * granted quits stay above minThreads. handlThreadQuit removes the task and settles the count of
 * granted quits.
 */
package com.al.crm.nosql.cache.util.thread;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InfiniteLoopTaskPool implements IInfiniteLoopTaskPool {

	private static Logger log = LoggerFactory.getLogger(InfiniteLoopTaskPool.class);

	private List<AbstractInfiniteLoopTask> taskPool = new CopyOnWriteArrayList<AbstractInfiniteLoopTask>();

	private AtomicInteger applyForQuitCnt = new AtomicInteger(0);

	private byte[] quitLock = new byte[0];

	private int minThreads = 2;

	private int maxThreads = 20;

	private AtomicLong lastNewThreadTime = new AtomicLong(0);

	private AtomicLong lastApplyTime = new AtomicLong(0);

	/**
	 * This lock is static, so thread creation is serialized across every InfiniteLoopTaskPool
	 * instance, not just this one.
	 */
	private static byte[] lockCretaeNewThread = new byte[0];

	public InfiniteLoopTaskPool(int minThreads, int maxThreads) {
		this.minThreads = minThreads;
		this.maxThreads = maxThreads;
	}

	public InfiniteLoopTaskPool() {
	}

	public void newAndStartThread(AbstractInfiniteLoopTask task, boolean createImmediately) {
		synchronized (lockCretaeNewThread) {
			// The count includes tasks granted a quit that are still running, so the cap can be
			// reached while threads are winding down.
			if (taskPool.size() >= maxThreads) {
				log.warn("Threads is >= maxThreads[" + maxThreads + "], can't new a thread again.");
				return;
			}
			if (!createImmediately && System.currentTimeMillis() - lastNewThreadTime.longValue() < 5 * 1000)
				return;
			this.lastNewThreadTime.getAndSet(System.currentTimeMillis());
			Thread thread = new Thread(task);
			thread.start();
			// The task is added only after start, so its thread may already be running before it
			// is tracked.
			taskPool.add(task);
		}
	}

	public boolean applyForQuit() {
		synchronized (quitLock) {
			// Example: with 4 tracked tasks, 1 quit granted and minThreads 2, 4-1=3 is above 2, so
			// the quit is granted; any further request within 5 seconds is refused regardless.
			if (System.currentTimeMillis() - lastApplyTime.longValue() < 5 * 1000 || ((taskPool.size() - applyForQuitCnt.intValue()) <= minThreads))
				return false;
			else {
				applyForQuitCnt.incrementAndGet();
				lastApplyTime.getAndSet(System.currentTimeMillis());
				return true;
			}
		}
	}

	public void handlThreadQuit(AbstractInfiniteLoopTask task) {
		synchronized (quitLock) {
			log.debug("pool size:" + taskPool.size());
			taskPool.remove(task);
			// 被stopAllThreads停止的任务没有申请过退出
			if (applyForQuitCnt.intValue() > 0)
				applyForQuitCnt.decrementAndGet();
			task = null;
			log.debug("after remove, pool size:" + taskPool.size());
		}
	}

	/**
	 * This only sets the flags, so each thread ends after its current execute call returns and
	 * then removes itself through handlThreadQuit, without being interrupted.
	 */
	public void stopAllThreads() {
		for (AbstractInfiniteLoopTask task : taskPool) {
			task.setStoped(true);
		}
	}

	public void setMaxThreads(int maxThreads) {
		this.maxThreads = maxThreads;
	}

	public void setMinThreads(int minThreads) {
		this.minThreads = minThreads;
	}

	public int getMinThreads() {
		return minThreads;
	}

	public int getSize() {
		return taskPool.size();
	}

}

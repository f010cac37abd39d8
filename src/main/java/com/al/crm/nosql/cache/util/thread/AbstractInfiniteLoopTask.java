/*
 * Runnable base that calls execute repeatedly until stopped, and lets its thread end on its own
 * after an idle spell if the pool agrees. A subclass returns from execute whether it did any work,
 * and the loop keeps a last-work timestamp from that. Once more than maxIdleTime seconds pass
 * without work, the loop asks the pool through applyForQuit. On exit it always reports to the pool
 * through handlThreadQuit, so setPool must be called before run.
 */
package com.al.crm.nosql.cache.util.thread;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractInfiniteLoopTask implements Runnable {

	private static Logger log = LoggerFactory.getLogger(AbstractInfiniteLoopTask.class);

	private volatile boolean stoped = false;

	private long lastExecTime = System.currentTimeMillis();

	/**
	 * Measured in seconds, so with 5 the thread may ask to quit after more than 5000 ms with no
	 * work.
	 */
	private long maxIdleTime = 5;

	protected IInfiniteLoopTaskPool pool;

	public IInfiniteLoopTaskPool getPool() {
		return pool;
	}

	public void setPool(IInfiniteLoopTaskPool pool) {
		this.pool = pool;
	}

	public boolean isStoped() {
		return stoped;
	}

	public void setStoped(boolean stoped) {
		this.stoped = stoped;
	}

	public void run() {
		while (!stoped) {
			// This starts as true, so a call that throws still counts as activity and resets the
			// idle clock.
			boolean isExecSomthing = true;
			try {
				isExecSomthing = this.execute();
			} catch (Throwable e) {
				log.error("Error:", e);
			}
			if (isExecSomthing)
				this.refreshLastExecTime();
			// it is long time that no message for handling
			if (System.currentTimeMillis() - lastExecTime > maxIdleTime * 1000 && this.canQuit()) {
				stoped = true;
			}
		}
		if (log.isDebugEnabled())
			log.debug(Thread.currentThread().getName() + " done!");
		pool.handlThreadQuit(this);
	}

	protected abstract boolean execute();

	protected void refreshLastExecTime() {
		this.lastExecTime = System.currentTimeMillis();
	}

	private boolean canQuit() {
		return this.pool.applyForQuit();
	}
}

/*
 * Contract between a pool and its AbstractInfiniteLoopTask threads, covering starting tasks,
 * stopping all of them, granting idle quits, recording exits and thread-count limits.
 */
package com.al.crm.nosql.cache.util.thread;

public interface IInfiniteLoopTaskPool {

	void newAndStartThread(AbstractInfiniteLoopTask task, boolean createImmediately);

	void stopAllThreads();

	boolean applyForQuit();

	void handlThreadQuit(AbstractInfiniteLoopTask task);

	void setMaxThreads(int maxThreads);

	void setMinThreads(int minThreads);

	int getMinThreads();

	int getSize();

}

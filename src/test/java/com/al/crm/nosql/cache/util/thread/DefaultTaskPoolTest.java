/*
 * Checks that DefaultTaskPool runs three infinite loop tasks at once, each on its own thread, and
 * that stopAllThreads ends every loop. Two latches count task starts and task ends, each awaited
 * for at most 5 s.
 */
package com.al.crm.nosql.cache.util.thread;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class DefaultTaskPoolTest {

	/** a never-ending loop task that, like the cache's, waits for work and carries on when interrupted */
	static class WaitingTask extends AbstractInfiniteLoopTask {
		CountDownLatch started;
		CountDownLatch ended;

		WaitingTask(CountDownLatch started, CountDownLatch ended) {
			this.started = started;
			this.ended = ended;
		}

		@Override
		protected boolean execute() {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
			return true;
		}

		@Override
		public void run() {
			// Counts down before and after the inherited loop, so the latches mark the task's
			// start and end.
			started.countDown();
			super.run();
			ended.countDown();
		}
	}

	@Test
	public void everyLoopTaskGetsAThreadAndStopsWithThePool() throws Exception {
		DefaultTaskPool pool = new DefaultTaskPool();
		CountDownLatch started = new CountDownLatch(3);
		CountDownLatch ended = new CountDownLatch(3);
		for (int i = 0; i < 3; i++) {
			WaitingTask task = new WaitingTask(started, ended);
			task.setPool(pool);
			pool.newAndStartThread(task, true);
		}
		assertTrue("a third task runs beside the two core ones", started.await(5, TimeUnit.SECONDS));
		pool.stopAllThreads();
		assertTrue("stopAllThreads ends every task", ended.await(5, TimeUnit.SECONDS));
	}
}

/*
 * Runs DownloadTask instances one at a time on a single scheduler thread, and remembers the latest
 * submitted future so that stop can cancel it.
 */
package oracle.cloud.cpi.agent.install;

import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

class DownloadTaskScheduler {

	private ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();

	private volatile Future<?> scheduledTask = null;


	public void start() {
		scheduleNextTask(new DownloadTask());
	}

	public void scheduleNextTask(Runnable task) {
		// Null means a fresh DownloadTask. Each call overwrites scheduledTask, so stop can cancel
		// only the latest one.
		scheduledTask = executorService.schedule(task == null ? new DownloadTask() : task, 30, TimeUnit.SECONDS);
	}

	public void submitTask(Runnable task) {
		scheduledTask = executorService.submit(task == null ? new DownloadTask() : task);
	}

	/**
	 * cancel(false) lets a running download finish; shutdown then waits up to 15 seconds, and an
	 * interrupt ends the wait early.
	 */
	public void stop() {
		if (scheduledTask != null)
			scheduledTask.cancel(false);

		executorService.shutdown();
		try {
			executorService.awaitTermination(15, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			// Do nothing
		}
	}
}

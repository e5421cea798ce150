/*
 * Runs VersionTask repeatedly on one background thread, spacing runs by a minute interval read
 * from a system property and clamped to a range; stop cancels the schedule and shuts the thread
 * down.
 */
package oracle.cloud.cpi.agent.install;

import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

class VersionTaskScheduler {

    private ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();
    /**
     * Volatile so that stop and getCurrentTask on other threads see the latest future; it stays
     * null until a task is scheduled.
     */
    private volatile Future<?> scheduledTask = null;


    public void start() {
        scheduleNextTask(new VersionTask());
    }

    private void scheduleNextTask(Runnable task) {
        // The first run starts after one minute, and each later run starts the interval after the
        // previous run ends.
        scheduledTask = executorService.scheduleWithFixedDelay(new VersionTask(), 1l, getCustomUpgradeInterval(), TimeUnit.MINUTES);
    }

    private int getCustomUpgradeInterval() {
        // For example, a property of 5 gives 15, 1000 gives 720, and an absent or non-numeric
        // value gives 120.
        int defaultInterval = 120, minInterval = 15, maxInterval = 60 * 12;
        Integer val = Integer.getInteger("autoUpgradeIntervalInMins");
        if (val != null) {
            if (val > maxInterval)
                defaultInterval = maxInterval;
            else if (val < minInterval)
                defaultInterval = minInterval;
            else
                defaultInterval = val;
        }
        return defaultInterval;
    }

    private Future<?> submitTask(Runnable task) {
        scheduledTask = executorService.submit(task);
        return scheduledTask;
    }

    public void stop() {
        if (scheduledTask != null) {
            // False lets a run already in progress finish, and the thread then waits up to a
            // minute for it to end.
            scheduledTask.cancel(false);
        }
        executorService.shutdown();
        try {
            executorService.awaitTermination(1l, TimeUnit.MINUTES);
        } catch (InterruptedException ie) {
            // interrupted while waiting for the executor to terminate
        }
    }

    public Future<?> getCurrentTask() {
        return scheduledTask;
    }
}

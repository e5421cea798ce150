/*
 * Runs upgrade attempts one at a time on a single-thread executor: start queues the first
 * UpgradeTask, submitTask queues retries with null replaced by a new UpgradeTask, and stop cancels
 * the latest future and shuts the executor down.
 */
package oracle.cloud.cpi.agent.install;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

class UpgradeTaskScheduler {

    private ExecutorService executorService = Executors.newSingleThreadExecutor();
    private volatile  Future<?> scheduledTask = null;

    public UpgradeTaskScheduler() {
    }

    public void start() {
        scheduleNextTask(new UpgradeTask());
    }

    private void scheduleNextTask(Runnable task) {
            scheduledTask = executorService.submit(task);
    }

    public void submitTask(Runnable task) {
            scheduledTask =  executorService.submit(task == null ? new UpgradeTask() : task);
     }
    public void stop() {
        if (scheduledTask != null) {
            // cancel(false) does not interrupt a running task, and only the most recently
            // submitted future is tracked.
            scheduledTask.cancel(false);
        }
        executorService.shutdown();
        try {
            executorService.awaitTermination(15, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
        }
    }

}

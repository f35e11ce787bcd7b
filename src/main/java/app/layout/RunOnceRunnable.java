/*
 * Wraps a task so that it runs at most once; delay is only stored.
 */
package app.layout;

public class RunOnceRunnable implements Runnable {
    public long delay;
    public Runnable task;

    public RunOnceRunnable(Runnable task) {
        this.task = task;
    }

    public RunOnceRunnable(Runnable task, long delay) {

        this.task = task;
        this.delay = delay;
    }


    @Override
    public void run() {
        try {
            if (this.task != null) {
                this.task.run();
                // The task is cleared only after it returns normally, so a task that throws runs
                // again on the next run().
                this.task = null;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}

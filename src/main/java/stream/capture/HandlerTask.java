package stream.capture;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Runs a task on a handler's thread and blocks the caller until it has finished.
 */
public class HandlerTask {
    private final Runnable task;

    public HandlerTask(Runnable task) {
        this.task = task;
    }

    /**
     * @param timeoutMs how long to wait; 0 waits without limit
     * @return whether the task finished in time
     */
    public boolean runOn(Handler handler, long timeoutMs) {
        // On the handler's own thread, waiting for a posted task would block forever, so the task
        // runs inline.
        if (handler.getLooper() == Looper.myLooper()) {
            task.run();
            return true;
        }
        final CountDownLatch done = new CountDownLatch(1);
        boolean posted = handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } finally {
                    // Counted down in finally so that a task which throws still releases the
                    // waiting caller.
                    done.countDown();
                }
            }
        });
        // post fails when the looper is quitting. The task then never runs.
        if (!posted) {
            return false;
        }
        try {
            if (timeoutMs <= 0) {
                done.await();
                return true;
            }
            // On timeout the task stays queued and may still run later.
            return done.await(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller.
            Thread.currentThread().interrupt();
            return false;
        }
    }
}

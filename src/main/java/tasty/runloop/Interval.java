package tasty.runloop;

import java.lang.ref.WeakReference;

/**
 * Interval utility - repeats the scheduled task on a fixed "interval" until cancelled.
 */
public class Interval extends BaseLoopRunnable {

    private final long interval;
    private final WeakReference<Interval> weakThis;

    private final Runnable looper = new Runnable() {
        @Override
        public void run() {
            final Interval me = weakThis.get();
            if (null == me) return;

            final RunLoop runLoop = me.getRunLoop();
            // Stops when cancelled, torn down or collected. The next run is queued before the
            // delegate runs, so a cancel from inside the delegate stops the interval.
            if (me.isRunning() && null != runLoop && null != me.delegate) {
                me.lastTask = runLoop.later(this, me.interval);
                me.delegate.run();
            }
        }
    };

    public Interval(RunLoop runLoop, long interval, Runnable delegate) {
        super(runLoop, delegate);
        this.interval = interval;
        this.weakThis = new WeakReference<>(this);
    }

    private LoopCancellable lastTask = null;

    /**
     * lastTask is the pending run; null means stopped.
     */
    public boolean isRunning() {
        return null != this.lastTask;
    }

    @Override
    public void schedule() {
        final RunLoop runLoop = this.getRunLoop();
        if (this.isRunning() || null == runLoop) return;

        // The first run comes after one full interval, not immediately.
        this.lastTask = runLoop.later(this.looper, this.interval);
    }

    @Override
    public synchronized void cancel() {
        if (!this.isRunning()) return;

        this.lastTask.cancel();
        this.lastTask = null;
    }
}

package tasty.runloop;

import java.lang.ref.WeakReference;

/**
 * Throttled callback that functions as follows:
 * <p>
 * Use this to prevent a function from being called more than once during a given time period.
 * <p>
 * A call made when the wait since the last run has expired runs the delegate on the next loop and cancels any pending
 * run. Calls made within the wait are coalesced into a single run once the rest of the wait has passed; while that run
 * is pending, further calls are ignored.
 */
public class Throttle extends BaseLoopRunnable {

    private final long wait;
    private long previous = 0;

    private final WeakReference<Throttle> weakThis;

    public Throttle(RunLoop runLoop, long wait, Runnable delegate) {
        super(runLoop, delegate);
        this.wait = wait;
        this.weakThis = new WeakReference<>(this);
    }

    private LoopCancellable scheduled;

    private final Runnable later = new Runnable() {
        @Override
        public void run() {
            final Throttle me = weakThis.get();
            if (null != me && null != me.scheduled && null != me.delegate) {
                me.delegate.run();
                // Taken after the delegate returns, so a delayed run restarts the wait from its
                // end.
                me.previous = me.getCurrentTimeMillis();
                me.scheduled = null;
            }
        }
    };

    @Override
    public void schedule() {
        final RunLoop runLoop = this.getRunLoop();
        if (null == runLoop) return;

        final long now = this.getCurrentTimeMillis();
        final long remaining = this.wait - (now - this.previous);
        // Within the wait, one run is queued for the rest of it. Example: wait 1000, last run 400
        // ms ago, run in 600 ms.
        if (remaining > 0 && remaining <= this.wait) {
            if (null == this.scheduled) this.scheduled = runLoop.later(this.later, remaining);

        } else {
            // Outside the wait, including the first call (previous 0) or a clock before previous,
            // any pending run is dropped.
            if (null != this.scheduled) {
                this.scheduled.cancel();
                this.scheduled = null;
            }
            // call immediate
            runLoop.next(this.delegate);
            // Recorded at queue time, not when the delegate actually runs on the next loop.
            this.previous = getCurrentTimeMillis();
        }
    }

    @Override
    public synchronized void cancel() {
        if (null == this.scheduled) return;

        this.scheduled.cancel();
        this.scheduled = null;
    }
}

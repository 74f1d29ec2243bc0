package tasty.runloop;

import java.lang.ref.WeakReference;

/**
 * Throttled callback that functions as follows:
 * <p>
 * Like throttle, it prevents a function from being called more than once during a given time period. The difference is
 * that a call which is not throttled is not run immediately but after the full wait; a throttled call runs once the
 * rest of the wait since the last run has passed. While a run is pending, further calls are ignored.
 */
public class InitialDelayThrottle extends BaseLoopRunnable {

    private final long wait;
    private long previous = 0;

    private final WeakReference<InitialDelayThrottle> weakThis;

    public InitialDelayThrottle(RunLoop runLoop, long wait, Runnable delegate) {
        super(runLoop, delegate);
        this.wait = wait;
        this.weakThis = new WeakReference<>(this);
    }

    private LoopCancellable scheduled;

    private final Runnable later = new Runnable() {
        @Override
        public void run() {
            final InitialDelayThrottle me = weakThis.get();
            // The handle is cleared only after the delegate returns, so schedule calls from inside
            // it are ignored.
            if (null != me && null != me.scheduled && null != me.delegate) {
                me.delegate.run();
                // Taken after the delegate returns, so the wait counts from the end of the last
                // run.
                me.previous = me.getCurrentTimeMillis();
                me.scheduled = null;
            }
        }
    };

    @Override
    public void schedule() {
        final RunLoop runLoop = this.getRunLoop();
        // While a run is pending, further calls are ignored.
        if (null != this.scheduled || null == runLoop) return;

        final long now = this.getCurrentTimeMillis();
        // The time left of the wait since the last run. Example: wait 1000, last run 300 ms ago,
        // so it runs in 700 ms.
        final long remaining = this.wait - (now - this.previous);
        // This holds only when now is before previous; the run then goes on the next loop.
        if (remaining > this.wait) {
            this.scheduled = runLoop.next(this.later);

        } else {
            // No earlier run (previous 0) or the wait already expired, so the full wait applies.
            final long nextTime = remaining <= 0 ? this.wait : remaining;
            this.scheduled = runLoop.later(this.later, nextTime);
        }
    }

    @Override
    public synchronized void cancel() {
        if (null == this.scheduled) return;

        this.scheduled.cancel();
        this.scheduled = null;
    }
}

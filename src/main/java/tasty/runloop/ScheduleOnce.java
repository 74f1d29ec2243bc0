/*
 * Coalesces any number of schedule calls into one run of the delegate on the next loop, tracked by
 * a flag rather than a cancellable handle.
 */
package tasty.runloop;

import java.lang.ref.WeakReference;

/**
 * Runs the delegate on the next loop, ignoring further schedule calls until it has run or been cancelled.
 */
public class ScheduleOnce extends BaseLoopRunnable {

    private final WeakReference<ScheduleOnce> weakThis;

    public ScheduleOnce(RunLoop runLoop, Runnable delegate) {
        super(runLoop, delegate);
        this.weakThis = new WeakReference<>(this);
    }

    private boolean scheduled = false;

    private final Runnable later = new Runnable() {
        @Override
        public void run() {
            final ScheduleOnce me = weakThis.get();
            if (null != me && me.scheduled && null != me.delegate) {
                // The flag is cleared before the delegate runs, so the delegate can schedule
                // itself for the following loop.
                me.scheduled = false;
                me.delegate.run();
            }
        }
    };

    @Override
    public void schedule() {
        final RunLoop runLoop = this.getRunLoop();
        if (!this.scheduled && null != runLoop) {
            this.scheduled = true;
            runLoop.next(this.later);
        }
    }

    @Override
    public void cancel() {
        // Only the flag is cleared. The queued task still fires but skips the delegate.
        this.scheduled = false;
    }
}

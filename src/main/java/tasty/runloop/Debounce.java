/*
 * Debounces the delegate on a RunLoop. Each schedule call stamps the current time, and the
 * delegate runs only once delay milliseconds have passed with no further call. At most one loop
 * task is pending at a time, and a task that fires too early queues itself again for the rest of
 * the delay.
 */
package tasty.runloop;

import java.lang.ref.WeakReference;

public class Debounce extends BaseLoopRunnable {

    private final long delay;

    private final WeakReference<Debounce> weakThis;

    public Debounce(RunLoop runLoop, long delay, Runnable delegate) {
        super(runLoop, delegate);
        this.delay = delay;
        this.weakThis = new WeakReference<>(this);
    }

    private long timestamp;

    @Override
    public void schedule() {
        if (null == this.getRunLoop()) return;
        this.timestamp = this.getCurrentTimeMillis();
        if (!this.isScheduled()) this.schedule(this.delay);
    }

    private LoopCancellable scheduled;

    private void schedule(long delay) {
        final RunLoop runLoop = this.getRunLoop();
        this.scheduled = null == runLoop ? null : runLoop.later(this.later, delay);
    }

    private final Runnable later = new Runnable() {
        @Override
        public void run() {
            Debounce outer = weakThis.get();
            if (outer != null) {
                // With delay 100 and calls at t=0 and t=60, the task fires at 100 with last=40 and
                // re-queues for 60. At 160, last=100, so the delegate runs. A negative last, from
                // a clock that went back, also runs it at once.
                final long last = outer.getCurrentTimeMillis() - outer.timestamp;
                if (last < outer.delay && last >= 0) {
                    outer.schedule(outer.delay - last);

                } else {
                    // The handle is cleared before the delegate runs, so a schedule call made from
                    // inside the delegate queues a new run.
                    outer.scheduled = null;
                    if (null != outer.delegate) outer.delegate.run();
                }
            }
        }
    };

    @Override
    public synchronized void cancel() {
        if (this.isScheduled()) {
            this.scheduled.cancel();
            this.scheduled = null;
        }
    }

    public boolean isScheduled() {
        return null != this.scheduled;
    }
}

/*
 * Retries the delegate with growing, randomized delays and never gives up. Each schedule call
 * queues one run at a random delay around the current base interval, then multiplies the base by
 * 1.5 up to a cap. Calls made while a run is pending are ignored. Cancel drops the pending run and
 * resets the base, so the next schedule starts again from the initial interval.
 */
package tasty.runloop;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

/**
 * A simplified exponential retry policy that retries indefinitely, by default with a maximum interval of 1 minute.
 * <p>
 * The randomization factor is 0.5 and the multiplier is 1.5, as in {@link ExponentialRetry}.
 */
public class EndlessExponentialRetry extends BaseLoopRunnable {
    public static final long DEFAULT_INITIAL_INTERVAL = TimeUnit.SECONDS.toMillis(1L);
    public static final long DEFAULT_MAX_INTERVAL = TimeUnit.MINUTES.toMillis(1L);
    private final long initialInterval;
    private final long maxIntervalAdjusted;
    private long currentInterval;
    /**
     * Stays -1 until the first schedule and again after cancel.
     */
    private long randomizedInterval = -1;

    private final WeakReference<EndlessExponentialRetry> weakThis;

    private final Runnable later = new Runnable() {
        @Override
        public void run() {
            final EndlessExponentialRetry me = weakThis.get();
            // Cancel nulls scheduled, so a run that the loop still fires after a cancel does
            // nothing.
            if (null != me && null != me.scheduled) {
                me.delegate.run();
                me.scheduled = null;
            }
        }
    };
    private LoopCancellable scheduled;

    public EndlessExponentialRetry(RunLoop runLoop, Runnable delegate) {
        this(DEFAULT_INITIAL_INTERVAL, DEFAULT_MAX_INTERVAL, runLoop, delegate);
    }

    public EndlessExponentialRetry(long initialInterval, long maxInterval, RunLoop runLoop, Runnable delegate) {
        super(runLoop, delegate);
        this.initialInterval = initialInterval;
        // The cap applies to the base interval, not to the delay. The default 60000 gives a cap of
        // 40000, and a base of 40000 gives random delays between 20000 and about 60000.
        this.maxIntervalAdjusted = (long) (maxInterval / ExponentialRetry.MULTIPLIER);
        this.currentInterval = initialInterval;
        this.weakThis = new WeakReference<>(this);
    }

    @Override
    public void schedule() {
        final RunLoop runLoop = this.getRunLoop();
        if (null != this.scheduled || null == runLoop) return;

        this.randomizedInterval = ExponentialRetry.calcNextRandomInterval(this.currentInterval);
        this.scheduled = runLoop.later(this.later, this.randomizedInterval);
        // The base grows only after the delay is drawn, so the first delay uses the initial
        // interval. With the default of 1000, the delay falls in [500, 1501) and the base becomes
        // 1500.
        this.currentInterval = ExponentialRetry.calcNextBaseInterval(this.currentInterval, this.maxIntervalAdjusted);
    }

    @Override
    public void cancel() {
        this.currentInterval = this.initialInterval;
        this.randomizedInterval = -1;
        if (this.scheduled != null) {
            this.scheduled.cancel();
            this.scheduled = null;
        }
    }

    public long getCurrentInterval() {
        return currentInterval;
    }

    public long getRandomizedInterval() {
        return randomizedInterval;
    }

    public long getMaxIntervalAdjusted() {
        return this.maxIntervalAdjusted;
    }
}

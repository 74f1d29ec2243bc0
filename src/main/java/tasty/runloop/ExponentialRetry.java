package tasty.runloop;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

/**
 * Retry policy that increases the retry interval for each attempt using a randomization function that grows
 * exponentially.
 * <p>
 * {@code randomizedInterval = retryInterval * (random value in range
 * [1 - randomizationFactor, 1 + randomizationFactor])}
 * <p>
 * The base interval grows by the multiplier until it reaches {@link #MAX_INTERVAL_ADJUSTED}, after which it stays
 * there. Once more than {@link #MAX_ELAPSED_TIME} has passed since the first attempt, no further retry is scheduled.
 * <p>
 * Implementation is not thread-safe.
 */
public class ExponentialRetry extends BaseLoopRunnable {
    /**
     * The initial retry interval period in milliseconds.
     */
    public static final long INITIAL_INTERVAL = 1000L;

    /**
     * The randomization factor. The next randomized interval is within
     * [currentInterval - randomizationFactor * currentInterval, currentInterval + randomizationFactor * currentInterval].
     */
    public static final double RANDOMIZATION_FACTOR = 0.5;

    /**
     * Multiplier for calculating the next retry interval: the previous interval is multiplied by 1.5.
     */
    public static final double MULTIPLIER = 1.5;

    /**
     * Maximum interval time in milliseconds.
     */
    public static final long MAX_INTERVAL = TimeUnit.MINUTES.toMillis(1L);
    /**
     * 60000 / 1.5 = 40000. Capping the base here keeps the randomized delay near MAX_INTERVAL, up
     * to about 60000.
     */
    public static final long MAX_INTERVAL_ADJUSTED = (long) (MAX_INTERVAL / MULTIPLIER);

    /**
     * Maximum elapsed time in milliseconds after which we will stop retrying.
     */
    public static final long MAX_ELAPSED_TIME = TimeUnit.MINUTES.toMillis(15L);

    private long currentInterval = INITIAL_INTERVAL;
    private long randomizedInterval = -1;
    private long startTime = -1;
    private boolean maxElapsedTimeReached = false;

    private final WeakReference<ExponentialRetry> weakThis;

    private final Runnable later = new Runnable() {
        @Override
        public void run() {
            final ExponentialRetry me = weakThis.get();
            // A null handle means the run was cancelled. The handle is cleared after the delegate,
            // so a schedule call made inside the delegate is ignored.
            if (null != me && null != me.scheduled) {
                me.delegate.run();
                me.scheduled = null;
            }
        }
    };
    private LoopCancellable scheduled;

    public ExponentialRetry(RunLoop runLoop, Runnable delegate) {
        super(runLoop, delegate);

        this.weakThis = new WeakReference<>(this);
    }

    @Override
    public void schedule() {
        final RunLoop runLoop = this.getRunLoop();
        // Only one pending retry. Repeated calls do not advance the backoff or the clock check.
        if (null != this.scheduled || null == runLoop) return;

        // The start time is set on the first schedule and reset only by cancel. Elapsed time is
        // measured from it.
        if (this.startTime < 0) { // first
            this.startTime = this.getCurrentTimeMillis();

        } else {
            final long elapsedTime = this.getCurrentTimeMillis() - this.startTime;
            // Check for timeout
            if (elapsedTime > MAX_ELAPSED_TIME) {
                // From here on schedule just returns without running anything, until cancel resets
                // the start time.
                this.maxElapsedTimeReached = true;
                return;
            }
        }

        // calculate retry interval
        this.randomizedInterval = calcNextRandomInterval(this.currentInterval);
        // The delay uses the current base, and the base grows for the next attempt. Example: base
        // 1000 gives a 500 to 1500 ms delay and a next base of 1500.
        this.scheduled = runLoop.later(this.later, this.randomizedInterval);
        this.currentInterval = calcNextBaseInterval(this.currentInterval, MAX_INTERVAL_ADJUSTED);
    }

    public static long calcNextBaseInterval(long currentInterval, long maxIntervalAdjusted) {
        // The cap is checked on the grown value, so the base never passes it. Below it, the
        // interval grows by 1.5 and is truncated: 1000 → 1500 → 2250 → 3375.
        if (currentInterval * MULTIPLIER >= maxIntervalAdjusted) { // capped at the maximum
            return maxIntervalAdjusted;

        } else { // calculate next retry interval
            return (long) (currentInterval * MULTIPLIER);
        }
    }

    public static long calcNextRandomInterval(long currentInterval) {
        final double delta = RANDOMIZATION_FACTOR * currentInterval;
        final double minInterval = currentInterval - delta;
        final double maxInterval = currentInterval + delta;
        /* Get a random value from the range {@code [minInterval, maxInterval]}.
          The formula used below has a +1 because if the minInterval is
          1 and the maxInterval is 6, then the range will be 1 to 5.
          However, we want it to be 1 to 6.
         */
        final double random = Math.random();
        // Math.random is in [0, 1), so for base 1000 this lies in [500, 1501). Truncation then
        // yields 500 to 1500 inclusive.
        final double nextInterval = minInterval + (random * (maxInterval - minInterval + 1));
        return (long) nextInterval;
    }

    @Override
    public void cancel() {
        // A full reset, so the fifteen-minute limit and the backoff both start over on the next
        // schedule.
        this.currentInterval = INITIAL_INTERVAL;
        this.startTime = -1;
        this.maxElapsedTimeReached = false;
        this.randomizedInterval = -1;

        if (null != this.scheduled) {
            this.scheduled.cancel();
            this.scheduled = null;
        }
    }

    public long getCurrentInterval() {
        return this.currentInterval;
    }

    public long getRandomizedInterval() {
        return this.randomizedInterval;
    }

    public boolean isMaxElapsedTimeReached() {
        return this.maxElapsedTimeReached;
    }
}

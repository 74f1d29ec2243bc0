/*
 * Checks ExponentialRetry's backoff on a ManualRunLoop. Each delay falls between half and one and
 * a half times the current base, the base grows by MULTIPLIER and stops at its cap, and after
 * MAX_ELAPSED_TIME schedule queues nothing until cancel resets it.
 */
package tasty.runloop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class ExponentialRetryTest {
    private final ManualRunLoop loop = new ManualRunLoop();
    private final AtomicInteger runs = new AtomicInteger();
    private final ExponentialRetry retry = new ExponentialRetry(this.loop, this.runs::incrementAndGet);

    @Test
    void delayIsHalfToOneAndAHalfTimesBaseAndBaseGrowsByOneAndAHalf() {
        long base = ExponentialRetry.INITIAL_INTERVAL;
        for (int attempt = 1; attempt <= 3; attempt++) {
            this.retry.schedule();
            // schedule both queues a run and moves the base on, so right after the call
            // getCurrentInterval already holds the next base.
            assertEquals((long) (base * ExponentialRetry.MULTIPLIER), this.retry.getCurrentInterval());
            // base/2 - 1 stops just short of the earliest possible delay. Adding base + 1 brings
            // the total to one and a half base, the latest delay, so exactly one run lands in
            // between.
            this.loop.advance(base / 2 - 1);
            assertEquals(attempt - 1, this.runs.get());
            this.loop.advance(base + 1);
            assertEquals(attempt, this.runs.get());
            base = this.retry.getCurrentInterval();
        }
    }

    @Test
    void noRetryAfterMaxElapsedTimeUntilCancelResets() {
        this.retry.schedule();
        this.loop.advance(ExponentialRetry.MAX_ELAPSED_TIME + 1);
        this.retry.schedule();

        assertEquals(0, this.loop.pending());
        // Past the limit, schedule queued nothing and the retry reports the limit as reached.
        assertTrue(this.retry.isMaxElapsedTimeReached());

        this.retry.cancel();
        this.retry.schedule();
        assertEquals(1, this.loop.pending());
        // After cancel, schedule starts again from INITIAL_INTERVAL, so the base read back equals
        // what a fresh retry's first schedule gives.
        assertEquals(1500L, this.retry.getCurrentInterval());
    }

    @Test
    void baseNeverPassesTheCap() {
        long base = ExponentialRetry.INITIAL_INTERVAL;
        for (int step = 0; step < 20; step++) {
            // The base must never go above the cap, and twenty steps of growth are enough to reach
            // it, which the final assert requires.
            base = ExponentialRetry.calcNextBaseInterval(base, ExponentialRetry.MAX_INTERVAL_ADJUSTED);
            assertTrue(base <= ExponentialRetry.MAX_INTERVAL_ADJUSTED, "base " + base);
        }
        assertEquals(ExponentialRetry.MAX_INTERVAL_ADJUSTED, base);
    }
}

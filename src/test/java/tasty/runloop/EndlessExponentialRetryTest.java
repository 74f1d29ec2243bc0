/*
 * Checks that EndlessExponentialRetry keeps running its task past ExponentialRetry's elapsed-time
 * limit. The test schedules, advances one maximum interval and counts runs until the clock passes
 * that limit plus one interval.
 */
package tasty.runloop;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class EndlessExponentialRetryTest {
    @Test
    void goesOnPastFifteenMinutes() {
        final ManualRunLoop loop = new ManualRunLoop();
        final AtomicInteger runs = new AtomicInteger();
        final EndlessExponentialRetry retry = new EndlessExponentialRetry(loop, runs::incrementAndGet);

        int attempts = 0;
        while (loop.elapsed() <= ExponentialRetry.MAX_ELAPSED_TIME + EndlessExponentialRetry.DEFAULT_MAX_INTERVAL) {
            retry.schedule();
            attempts++;
            // every delay lies within the maximum interval
            loop.advance(EndlessExponentialRetry.DEFAULT_MAX_INTERVAL);
            // Every schedule must give exactly one run within the advance, so a schedule refused
            // past the limit would fail here.
            assertEquals(attempts, runs.get());
        }
    }
}

/*
 * Checks that InitialDelayThrottle waits the full 1000 ms before its first run, and that a later
 * call runs only once the rest of the wait since the previous run has passed.
 */
package tasty.runloop;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class InitialDelayThrottleTest {
    @Test
    void firstRunAfterFullWaitAndNextAfterRestOfWaitSinceLastRun() {
        final ManualRunLoop loop = new ManualRunLoop();
        final List<Long> runs = new ArrayList<>();
        final InitialDelayThrottle throttle = new InitialDelayThrottle(loop, 1000, () -> runs.add(loop.elapsed()));

        throttle.schedule();
        loop.advance(500);
        // ignored: a run is pending
        throttle.schedule();
        loop.advance(800);
        // This call comes at 1300 ms, 300 ms after the run at 1000, so its run waits the remaining
        // 700 ms and lands at 2000.
        throttle.schedule();
        loop.advance(2000);

        assertEquals(Arrays.asList(1000L, 2000L), runs);
    }
}

/*
 * Checks Throttle with a 1000 ms wait. The first call runs on the next turn, at 0, and the calls
 * at 400 and 500 ms fall inside the wait, so they give one run at 1000 when it ends.
 */
package tasty.runloop;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class ThrottleTest {
    @Test
    void firstCallRunsOnNextTurnAndCallsWithinWaitRunOnceAtItsEnd() {
        final ManualRunLoop loop = new ManualRunLoop();
        final List<Long> runs = new ArrayList<>();
        final Throttle throttle = loop.throttle(1000, () -> runs.add(loop.elapsed()));

        throttle.schedule();
        loop.advance(400);
        throttle.schedule();
        loop.advance(100);
        throttle.schedule();
        loop.advance(2000);

        assertEquals(Arrays.asList(0L, 1000L), runs);
    }
}

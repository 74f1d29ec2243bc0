/*
 * Checks that Interval reruns its task every 100 ms after one schedule, and that cancel stops it
 * whether it is called from outside or from inside the task.
 */
package tasty.runloop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class IntervalTest {
    private final ManualRunLoop loop = new ManualRunLoop();
    private final List<Long> runs = new ArrayList<>();

    @Test
    void repeatsEveryIntervalUntilCancelled() {
        final Interval interval = this.loop.interval(100, () -> this.runs.add(this.loop.elapsed()));

        interval.schedule();
        this.loop.advance(350);
        interval.cancel();
        this.loop.advance(1000);

        // The ticks at 100, 200 and 300 fall within the 350 ms advance. After cancel, the next
        // 1000 ms add none.
        assertEquals(Arrays.asList(100L, 200L, 300L), this.runs);
    }

    @Test
    void cancelFromItsOwnTaskStopsIt() {
        final Interval[] interval = new Interval[1];
        interval[0] = this.loop.interval(100, () -> {
            this.runs.add(this.loop.elapsed());
            // Cancelling inside the second run must also keep the next tick from being queued;
            // isRunning being false confirms it.
            if (2 == this.runs.size()) interval[0].cancel();
        });

        interval[0].schedule();
        this.loop.advance(1000);

        assertEquals(Arrays.asList(100L, 200L), this.runs);
        assertFalse(interval[0].isRunning());
    }
}

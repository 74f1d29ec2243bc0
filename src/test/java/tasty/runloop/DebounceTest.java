/*
 * Checks Debounce with a 100 ms delay on a ManualRunLoop. A burst of calls gives one run, timed
 * from the last call. tearDown leaves nothing queued and makes later calls do nothing.
 */
package tasty.runloop;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class DebounceTest {
    private final ManualRunLoop loop = new ManualRunLoop();
    private final List<Long> runs = new ArrayList<>();
    private final Debounce debounce = this.loop.debounce(100, () -> this.runs.add(this.loop.elapsed()));

    @Test
    void burstRunsOnceAfterDelayOfQuiet() {
        this.debounce.schedule();
        this.loop.advance(40);
        this.debounce.schedule();
        this.loop.advance(40);
        this.debounce.schedule();
        this.loop.advance(1000);

        // The calls come at 0, 40 and 80 ms. The last call's 100 ms delay ends at 180, which is
        // the only run.
        assertEquals(Arrays.asList(180L), this.runs);
    }

    @Test
    void tearDownDropsPendingRunAndLaterSchedulesDoNothing() {
        this.debounce.schedule();
        this.debounce.tearDown();
        this.debounce.schedule();
        this.loop.advance(1000);

        assertEquals(Collections.emptyList(), this.runs);
        // Zero pending shows that the schedule after tearDown queued nothing.
        assertEquals(0, this.loop.pending());
    }
}

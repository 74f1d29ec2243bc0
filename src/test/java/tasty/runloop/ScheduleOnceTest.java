/*
 * Checks that ScheduleOnce queues one run for the next turn, however many times schedule is called
 * before it, and that cancel drops the queued run.
 */
package tasty.runloop;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class ScheduleOnceTest {
    @Test
    void runsOncePerBurstOnNextTurnAndCancelDropsIt() {
        final ManualRunLoop loop = new ManualRunLoop();
        final AtomicInteger runs = new AtomicInteger();
        final ScheduleOnce once = loop.scheduleOnce(runs::incrementAndGet);

        once.schedule();
        once.schedule();
        // advance(0) runs what was queued with no delay, because its due time equals now.
        loop.advance(0);
        assertEquals(1, runs.get());

        once.schedule();
        once.cancel();
        loop.advance(0);
        assertEquals(1, runs.get());
    }
}

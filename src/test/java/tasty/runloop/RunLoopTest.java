/*
 * Checks that the Callback forms of later and debounce run the callback. The twice-scheduled
 * debounce runs once, at 30 ms, before the later at 50 ms.
 */
package tasty.runloop;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class RunLoopTest {
    @Test
    void javaScriptFacingLaterAndDebounceRunTheCallback() {
        final ManualRunLoop loop = new ManualRunLoop();
        final List<Long> runs = new ArrayList<>();
        final RunLoop.Callback callback = () -> runs.add(loop.elapsed());

        loop.later(50, callback);
        final Debounce debounce = loop.debounce(30, callback);
        debounce.schedule();
        debounce.schedule();
        loop.advance(1000);

        assertEquals(Arrays.asList(30L, 50L), runs);
    }
}

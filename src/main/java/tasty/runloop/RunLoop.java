/*
 * Defines a loop that runs tasks after a delay or on its next turn, and that also serves as an
 * Executor. Implementations provide the queuing and the clock. Default methods build the helper
 * runnables (run-once, throttle, interval, debounce) bound to this loop.
 */
package tasty.runloop;

import java.util.concurrent.Executor;

import jsinterop.annotations.JsFunction;
import jsinterop.annotations.JsMethod;
import jsinterop.annotations.JsProperty;

public interface RunLoop extends Executor {

    /**
     * Frame times in milliseconds, truncated: 1000/60 gives 16, and 1000/30 gives 33.
     */
    long FPS_60 = 16L;

    @JsProperty
    long FPS_30 = 33L;

    @FunctionalInterface
    @JsFunction
    interface Callback {
        void run();
    }

    LoopCancellable later(Runnable runnable, long ms);
    LoopCancellable later(long ms, Runnable runnable);
    @JsMethod
    default LoopCancellable later(int ms, Callback c) {
        // The cast picks later(long, Runnable). The int delay widens to long.
        return this.later(ms, (Runnable) c::run);
    }

    @JsMethod
    LoopCancellable next(Runnable runnable);

    @JsMethod
    default ScheduleOnce scheduleOnce(Runnable runnable) {
        return new ScheduleOnce(this, runnable);
    }

    @JsMethod
    default Throttle throttle(long wait, Runnable runnable) {
        return new Throttle(this, wait, runnable);
    }

    default Interval interval(long interval, Runnable runnable) {
        return new Interval(this, interval, runnable);
    }

    default Debounce debounce(long wait, Runnable runnable) {
        return new Debounce(this, wait, runnable);
    }

    @JsMethod
    default Debounce debounce(int wait, Callback c) {
        return this.debounce(wait, (Runnable) c::run);
    }

    // clock used for scheduling; defaults to the system time
    default long getCurrentTimeMillis() {
        // Debounce, both throttles and ExponentialRetry read time through this method, so an
        // override shifts all of their timing.
        return System.currentTimeMillis();
    }
}

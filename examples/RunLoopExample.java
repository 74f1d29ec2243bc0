/*
 * Builds a RunLoop over one single-thread scheduled executor, then, from one task on that loop,
 * starts each helper with calls spaced out by later and waits on a latch until all eight have
 * reported. Every helper callback and every delayed call runs on the executor's one thread, so the
 * counters kept in one-element arrays are only touched there. The main thread only waits; it then
 * shuts the executor down and exits with status 1 if the fifteen-second wait ran out first.
 */
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import tasty.runloop.Debounce;
import tasty.runloop.EndlessExponentialRetry;
import tasty.runloop.ExponentialRetry;
import tasty.runloop.InitialDelayThrottle;
import tasty.runloop.Interval;
import tasty.runloop.LoopCancellable;
import tasty.runloop.RunLoop;
import tasty.runloop.ScheduleOnce;
import tasty.runloop.Throttle;

/**
 * Drives each helper once on a run loop over one single-thread scheduled executor, the caller's part of the library,
 * and prints what ran and after how many ms.
 */
public class RunLoopExample {
    private static final long START = System.currentTimeMillis();

    /**
     * Prints the ms since the class was loaded, padded to five columns so that lines from
     * different helpers line up.
     */
    private static void log(String what) {
        System.out.printf("%5d ms  %s%n", System.currentTimeMillis() - START, what);
    }

    public static void main(String[] args) throws InterruptedException {
        final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
        final RunLoop loop = new RunLoop() {
            @Override
            public LoopCancellable later(Runnable runnable, long ms) {
                final ScheduledFuture<?> future = executor.schedule(runnable, ms, TimeUnit.MILLISECONDS);
                // cancel(false) keeps a queued run from starting but does not interrupt one that
                // has already begun.
                return () -> future.cancel(false);
            }

            @Override
            public LoopCancellable later(long ms, Runnable runnable) {
                return this.later(runnable, ms);
            }

            @Override
            public LoopCancellable next(Runnable runnable) {
                // A zero-delay later still goes through the executor's queue, so the runnable runs
                // after the current task rather than inside it.
                return this.later(runnable, 0L);
            }

            @Override
            public void execute(Runnable command) {
                executor.execute(command);
            }
        };
        // One count per helper below: debounce, throttle, initial-delay throttle, interval,
        // schedule-once, exponential retry, endless retry and the Callback later.
        final CountDownLatch done = new CountDownLatch(8);

        // All setup happens inside one task on the loop, so the helpers are created and first
        // scheduled on the executor thread that their later calls also come from.
        loop.execute(() -> {
            final Debounce debounce = loop.debounce(200, () -> {
                log("debounce: a burst of three calls ran once, 200 ms after the last");
                done.countDown();
            });
            debounce.schedule();
            // The three schedules come at 0, 50 and 100 ms, and each pushes the run back, so the
            // one debounced run lands about 300 ms in.
            loop.later(50, debounce::schedule);
            loop.later(100, debounce::schedule);

            final int[] throttled = {0};
            final Throttle throttle = loop.throttle(500, () -> {
                log("throttle: run " + ++throttled[0]);
                // Only the second run counts down: the first runs on the next turn, and the calls
                // at 100 and 200 ms fall inside the 500 ms wait, giving one more run when it ends.
                if (2 == throttled[0]) done.countDown();
            });
            throttle.schedule();
            loop.later(100, throttle::schedule);
            loop.later(200, throttle::schedule);

            final InitialDelayThrottle initialDelay = new InitialDelayThrottle(loop, 300, () -> {
                log("initial-delay throttle: ran once, after the full wait");
                done.countDown();
            });
            initialDelay.schedule();
            // The second call is ignored because a run is already pending.
            initialDelay.schedule();

            // One-element arrays let the lambda reach the Interval it is being passed to, and let
            // counters change inside lambdas.
            final Interval[] interval = new Interval[1];
            final int[] ticks = {0};
            interval[0] = loop.interval(200, () -> {
                log("interval: tick " + ++ticks[0]);
                if (3 == ticks[0]) {
                    // Cancelling from within its own tick stops the interval after exactly three
                    // ticks.
                    interval[0].cancel();
                    done.countDown();
                }
            });
            interval[0].schedule();

            final ScheduleOnce once = loop.scheduleOnce(() -> {
                log("schedule-once: called twice, ran once");
                done.countDown();
            });
            once.schedule();
            once.schedule();

            final ExponentialRetry[] retry = new ExponentialRetry[1];
            final int[] attempts = {0};
            retry[0] = new ExponentialRetry(loop, () -> {
                if (++attempts[0] < 3) {
                    log("exponential retry: attempt " + attempts[0] + " failed");
                    // Each failed attempt queues another schedule on the next turn, so the
                    // following attempt comes after the retry's backoff delay. The third attempt
                    // succeeds.
                    loop.next(retry[0]::schedule);
                } else {
                    log("exponential retry: attempt " + attempts[0] + " succeeded");
                    done.countDown();
                }
            });
            retry[0].schedule();

            final EndlessExponentialRetry[] endless = new EndlessExponentialRetry[1];
            final int[] tries = {0};
            endless[0] = new EndlessExponentialRetry(50, 400, loop, () -> {
                log("endless retry: try " + ++tries[0]);
                if (tries[0] < 5) {
                    loop.next(endless[0]::schedule);
                } else {
                    // This retry never stops by itself, so after the fifth try tearDown ends it.
                    endless[0].tearDown();
                    done.countDown();
                }
            });
            endless[0].schedule();

            // Exercises the later overload that takes a RunLoop.Callback instead of a Runnable.
            final RunLoop.Callback callback = () -> {
                log("later(int, Callback): ran");
                done.countDown();
            };
            loop.later(250, callback);
        });

        // await returns false if the count has not reached zero within 15 s. shutdownNow runs
        // either way and drops anything still queued.
        final boolean finished = done.await(15, TimeUnit.SECONDS);
        executor.shutdownNow();
        if (!finished) {
            System.err.println("not every helper ran");
            // A non-zero exit status lets whoever ran the example see the failure.
            System.exit(1);
        }
    }
}

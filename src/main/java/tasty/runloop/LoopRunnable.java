/*
 * Common contract of run-loop helpers: queue by a rule, drop a pending run, release references.
 */
package tasty.runloop;

/**
 * A helper bound to a {@link RunLoop}: schedule queues its delegate by the helper's rule, cancel drops a pending run,
 * and tearDown cancels and lets go of the delegate and run loop.
 */
public interface LoopRunnable {
    void schedule();

    void cancel();

    void tearDown();
}

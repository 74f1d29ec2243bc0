/*
 * Lets the holder of a queued run drop it before it runs.
 */
package tasty.runloop;

/**
 * Handle to a run queued with {@link RunLoop#later} or {@link RunLoop#next}; cancel keeps it from running.
 */
public interface LoopCancellable {
    void cancel();
}

package tasty.runloop;

/**
 * Subclasses keep their own pending handle. tearDown cancels it before dropping the delegate and
 * run loop.
 */
public abstract class BaseLoopRunnable implements LoopRunnable {
    private RunLoop runLoop;

    protected Runnable delegate;

    public BaseLoopRunnable(RunLoop runLoop, Runnable delegate) {
        this.runLoop = runLoop;
        this.delegate = delegate;
    }

    protected final RunLoop getRunLoop() {
        return this.runLoop;
    }

    protected final long getCurrentTimeMillis() {
        return this.runLoop.getCurrentTimeMillis();
    }

    @Override
    public void tearDown() {
        // Cancel comes first. With the run loop cleared, every subclass's schedule then returns
        // early.
        this.cancel();
        this.delegate = null;
        this.runLoop = null;
    }
}

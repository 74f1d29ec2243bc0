/*
 * Lets tests drive RunLoop helpers with a clock that moves only when advance is called. Runs wait
 * in a priority queue ordered by due time, then by a sequence number that keeps same-time runs in
 * the order they were queued. cancel removes a run from the queue. Runs queued during advance,
 * such as a helper rescheduling itself, also run in that same advance if they fall due before its
 * end.
 */
package tasty.runloop;

import java.util.PriorityQueue;

/**
 * Test helper: a {@link RunLoop} on a manual clock. Queued runs wait until {@link #advance} reaches their time, and
 * then run in time order, those due at the same time in the order they were queued.
 */
final class ManualRunLoop implements RunLoop {
    // Far from 0, as a real clock is: the throttles take a previous run at time 0 as long past.
    private static final long START = 1_000_000L;

    private final PriorityQueue<Task> tasks = new PriorityQueue<>();
    private long now = START;
    /**
     * A sequence counter that is never reset, giving each task a unique tie-breaker.
     */
    private long queued = 0;

    private final class Task implements LoopCancellable, Comparable<Task> {
        final long due;
        final long order;
        final Runnable runnable;

        Task(long due, long order, Runnable runnable) {
            this.due = due;
            this.order = order;
            this.runnable = runnable;
        }

        @Override
        public void cancel() {
            // PriorityQueue.remove matches by equals, which is identity here, so only this exact
            // task goes. Once the task has run, this does nothing.
            ManualRunLoop.this.tasks.remove(this);
        }

        @Override
        public int compareTo(Task other) {
            final int byDue = Long.compare(this.due, other.due);
            // For example, two runs both due at 100 that were queued as numbers 3 and 5 run in
            // that order.
            return 0 != byDue ? byDue : Long.compare(this.order, other.order);
        }
    }

    @Override
    public LoopCancellable later(Runnable runnable, long ms) {
        // Negative delays are clamped to 0, so a run is never due before the current time.
        final Task task = new Task(this.now + Math.max(0L, ms), this.queued++, runnable);
        this.tasks.add(task);
        return task;
    }

    @Override
    public LoopCancellable later(long ms, Runnable runnable) {
        return this.later(runnable, ms);
    }

    @Override
    public LoopCancellable next(Runnable runnable) {
        return this.later(runnable, 0L);
    }

    @Override
    public void execute(Runnable command) {
        // execute only queues for the next turn, so the command also waits for advance instead of
        // running at once.
        this.next(command);
    }

    @Override
    public long getCurrentTimeMillis() {
        return this.now;
    }

    /**
     * Moves the clock ms on, running each queued run whose time comes within it, at that time.
     */
    void advance(long ms) {
        final long end = this.now + ms;
        // The queue is looked at again on every pass, so runs queued by a running task are seen. A
        // zero-delay run queued during advance(0) still runs in that call.
        while (!this.tasks.isEmpty() && this.tasks.peek().due <= end) {
            final Task task = this.tasks.poll();
            // The clock moves to the task's due time before it runs, so the task reads its own
            // time through getCurrentTimeMillis or elapsed.
            this.now = task.due;
            task.runnable.run();
        }
        // The clock ends at end even when no run was due at that moment.
        this.now = end;
    }

    /**
     * Milliseconds since the loop was made.
     */
    long elapsed() {
        return this.now - START;
    }

    int pending() {
        return this.tasks.size();
    }
}

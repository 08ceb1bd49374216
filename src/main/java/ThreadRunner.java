import java.util.TimerTask;

/**
 * <p>
 * Timer task that runs the body of a thread.
 * </p>
 */
public final class ThreadRunner extends TimerTask {

    private Thread thread;

    public ThreadRunner(Thread thread) {
        this.thread = thread;
    }

    public final void run() {
        // Runs the thread's body on the timer thread; no new thread is started.
        thread.run();
    }
}

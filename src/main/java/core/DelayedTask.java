package core;

/**
 * Work that runs once on its own thread after start(), unless it was cancelled before.
 */
public abstract class DelayedTask {
    private final String m_name;
    private volatile boolean m_cancelled;

    protected DelayedTask(String name) {
        m_name = name;
    }

    protected abstract void onRun();

    public void start() {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                if (!m_cancelled) {
                    onRun();
                }
            }
        }, m_name);
        t.setDaemon(true);
        t.start();
    }

    public void cancel() {
        m_cancelled = true;
    }
}

/*
 * Six volatile lifecycle flags that the mark methods set and the getters read. Each of markResumed
 * and markPaused clears the other, so those two never hold true together. Created, finished and
 * destroyed are only ever set, never cleared.
 */
package atws.shared.activity.base;

/**
 * Where an activity is in its lifecycle, as BaseActivity marks it.
 */
public class ActivityStates {
    private volatile boolean m_created;
    private volatile boolean m_resumed;
    private volatile boolean m_paused;
    private volatile boolean m_saved;
    private volatile boolean m_finished;
    private volatile boolean m_destroyed;

    public void markCreated() {
        // A new create ends any saved state left from an earlier onSaveInstanceState.
        m_created = true;
        m_saved = false;
    }

    public void markResumed() {
        m_resumed = true;
        m_paused = false;
        // Resuming clears the saved flag, which is what makes isStateSaved false again.
        m_saved = false;
    }

    public void markPaused() {
        m_paused = true;
        m_resumed = false;
    }

    public void markSaved() {
        m_saved = true;
    }

    public void markFinished() {
        m_finished = true;
    }

    public void markDestroyed() {
        m_destroyed = true;
    }

    public boolean isCreateStatePassed() {
        return m_created;
    }

    public boolean isResumed() {
        return m_resumed;
    }

    public boolean isPaused() {
        return m_paused;
    }

    /**
     * True from onSaveInstanceState until the next resume: no fragment transaction or dialog may
     * be started then.
     */
    public boolean isStateSaved() {
        return m_saved;
    }

    public boolean isFinished() {
        return m_finished;
    }

    public boolean isDestroyed() {
        return m_destroyed;
    }

    @Override
    public String toString() {
        // Shows all six flags, e.g. for a log line.
        return "ActivityStates[created=" + m_created + ", resumed=" + m_resumed + ", paused=" + m_paused + ", saved=" + m_saved
                + ", finished=" + m_finished + ", destroyed=" + m_destroyed + "]";
    }
}

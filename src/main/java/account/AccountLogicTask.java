/*
 * Runs the subclass's execute() on each account list change while started. start() sets the
 * running flag and registers with the AccountManager singleton, and cancel() clears the flag and
 * unregisters.
 */
package account;

import utils.AppLog;

/**
 * Runs execute() each time the account list changes, from start() until cancel().
 */
public abstract class AccountLogicTask implements AccountChangeListener {
    private final String m_name;
    /**
     * Checked in onAccountsChanged, so a change delivered after cancel() still skips execute().
     */
    private volatile boolean m_running;

    public AccountLogicTask(String name) {
        m_name = name;
    }

    protected abstract void execute();

    public void start() {
        m_running = true;
        AccountManager.instance().addListener(this);
    }

    public void cancel() {
        m_running = false;
        AccountManager.instance().removeListener(this);
    }

    @Override
    public void onAccountsChanged() {
        if (m_running) {
            AppLog.log(m_name + ": accounts changed", true);
            execute();
        }
    }
}

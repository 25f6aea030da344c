/*
 * Describes one row of a page configuration menu and holds its changing parts. Kind fixes the
 * row's layout and whether tapping it runs an action, toggles a check and closes the menu; the
 * item adds its title, action, state, enabled flag and automation id. State and enabled can change
 * after creation, so a menu built again from the same items shows their latest values.
 */
package atws.shared.activity.config;

import atws.shared.R;

/**
 * An entry of the page configuration menu: an action, a check box (its state is T, a Boolean), or
 * a separator.
 */
public class ConfigItem<T> {

    public enum Kind {
        /**
         * ACTION runs its action and dismisses; CHECK_BOX toggles and keeps the menu open;
         * CHECK_BOX_DISMISS toggles and closes it; SEPARATOR does neither and has a layout of its
         * own.
         */
        ACTION(R.layout.page_config_item, true, false, true),
        CHECK_BOX(R.layout.page_config_item_check, false, true, false),
        CHECK_BOX_DISMISS(R.layout.page_config_item_check, false, true, true),
        SEPARATOR(R.layout.page_config_separator, false, false, false);

        private final int m_layoutId;
        private final boolean m_action;
        private final boolean m_checkable;
        private final boolean m_dismissesDialog;

        Kind(int layoutId, boolean action, boolean checkable, boolean dismissesDialog) {
            m_layoutId = layoutId;
            m_action = action;
            m_checkable = checkable;
            m_dismissesDialog = dismissesDialog;
        }

        public int getLayoutId() {
            return m_layoutId;
        }

        public boolean isAction() {
            return m_action;
        }

        public boolean isCheckable() {
            return m_checkable;
        }

        public boolean dismissesDialog() {
            return m_dismissesDialog;
        }
    }

    private final String m_title;
    private final Kind m_kind;
    private final Runnable m_action;
    private T m_state;
    private boolean m_enabled;
    private final String m_automationId;
    private Runnable m_infoAction;

    /**
     * An item with only a kind: no title, no action, no state, enabled; with its null title
     * PageConfigurationDialog keeps no row of it by title, so its state can't be set there.
     */
    public ConfigItem(Kind kind) {
        this(null, kind, null, null, true, null);
    }

    public ConfigItem(String title, Kind kind, Runnable action, T state, String automationId) {
        this(title, kind, action, state, true, automationId);
    }

    public ConfigItem(String title, Kind kind, Runnable action, T state, boolean enabled, String automationId) {
        m_title = title;
        m_kind = kind;
        m_action = action;
        m_state = state;
        m_enabled = enabled;
        m_automationId = automationId;
    }

    public String getTitle() {
        return m_title;
    }

    public Kind getKind() {
        return m_kind;
    }

    public Runnable getAction() {
        return m_action;
    }

    public T getState() {
        return m_state;
    }

    public void setState(T state) {
        m_state = state;
    }

    public boolean isEnabled() {
        return m_enabled;
    }

    public void setEnabled(boolean enabled) {
        m_enabled = enabled;
    }

    public String getAutomationId() {
        return m_automationId;
    }

    /**
     * True only once an info action is set; getInfoAction gives null otherwise.
     */
    public boolean hasInfo() {
        return m_infoAction != null;
    }

    public Runnable getInfoAction() {
        return m_infoAction;
    }

    @Override
    public String toString() {
        return "ConfigItem[" + m_kind + ": " + m_title + "]";
    }
}

/*
 * Decides whether and how a web-driven screen shows an account choicer. The mode comes from
 * whether the control singleton reports a primary chooser, and visibility combines that mode with
 * whether a user name is set.
 */
package atws.activity.webdrv;

import utils.AppLog;

import app.control.Control;

import atws.shared.ui.component.AccountChoicerView;

/**
 * Lets Web Driven Activity to present choicer
 */
public interface AccountChoicerProvider extends WebDrivenContext {

    enum AccountChoicerMode {
        HIDE,
        LABEL,
        DROPDOWN
    }

    void showAccountChooserInGUI(boolean p_show);

    /**
     * True when the user name is not empty.
     */
    default boolean hasAccountId() {
        return AppLog.isNotEmpty(Control.getInstance().getUserName());
    }

    default AccountChoicerMode accountChoicerMode() {
        if (Control.getInstance().hasPrimaryChooser()) {
            return AccountChoicerMode.DROPDOWN;
        } else {
            return AccountChoicerMode.HIDE;
        }
    }

    default boolean isAccountChoicerVisible() {
        // Hidden only when the mode is HIDE and there is no user name. For example, with no
        // primary chooser but a user name set, the choicer is still visible.
        return !(accountChoicerMode() == AccountChoicerMode.HIDE && !hasAccountId());
    }

    default AccountChoicerView getAccountChoicerView() {
        return null;
    }
}

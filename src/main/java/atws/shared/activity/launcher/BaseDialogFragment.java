package atws.shared.activity.launcher;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import utils.AppLog;

/**
 * The app's dialog fragments: creation, view creation and activity results run guarded, so a failure is logged
 * and the dialog closes instead of taking the screen down.
 */
public abstract class BaseDialogFragment extends DialogFragment {

    /** The dialog shows while the app is not shutting down (as BaseFragment's screens). */
    protected boolean allowedToShow() {
        return atws.config.ConfigItemsHelper.isEnabled();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            onCreateGuarded(savedInstanceState);
        } catch (RuntimeException e) {
            onGuardFailed("onCreate", e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            return onCreateViewGuarded(inflater, container, savedInstanceState);
        } catch (RuntimeException e) {
            onGuardFailed("onCreateView", e);
            return null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            onActivityResultGuarded(requestCode, resultCode, data);
        } catch (RuntimeException e) {
            onGuardFailed("onActivityResult", e);
        }
    }

    protected void onCreateGuarded(Bundle savedInstanceState) {
    }

    protected View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    protected void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
    }

    private void onGuardFailed(String step, RuntimeException e) {
        AppLog.err(logPrefix() + " " + step + " failed", e);
        dismissAllowingStateLoss();
    }

    /** The tag of this dialog's log lines. */
    protected String logPrefix() {
        return getClass().getSimpleName();
    }
}

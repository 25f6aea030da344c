/*
 * Base fragment that logs each Android lifecycle step and, in the final callbacks, catches any
 * Throwable so it is logged instead of escaping, then forwards to protected ...Guarded hooks that
 * subclasses fill in. A FragmentLogic created in onCreate is driven through resume, pause,
 * saveState, stop and destroy from the matching callbacks. An optional AccountChooser set up by
 * initAccountChooser is resumed, paused and destroyed alongside it. The root view built in
 * onCreateView backs findViewById and shows a watermark with the upper-cased user name.
 * Subscriptions are found by a key built from the class name plus an optional counter from the
 * arguments or the intent.
 */
package atws.activity.base;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import utils.AppLog;

import atws.activity.base.AccountChooser;
import atws.app.R;
import atws.config.ConfigItemsHelper;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.BaseSubscription.SubscriptionKey;
import atws.shared.dialog.SuppressibleDialog;
import atws.shared.resources.ResourceStrings;
import atws.app.SubscriptionKeys;
import atws.shared.app.AppHolder;
import atws.shared.persistent.PersistentSettings;

import app.control.Control;

public abstract class BaseFragment<T extends BaseSubscription<?>> extends Fragment implements ActivityListener {
    /**
     * Created in onCreate; the null checks elsewhere cover the case where onCreate threw before
     * this assignment.
     */
    private FragmentLogic m_logic;
    /**
     * Set once by onDestroyLogic so the destroy steps run at most once; reported by isDestroyed.
     */
    private boolean m_logicDestroyed;
    private View m_rootView;
    /**
     * True after onStop and cleared in onResumeGuarded; tells onPictureInPictureModeChanged
     * whether leaving picture-in-picture came after a stop (dismiss) or not (expand).
     */
    private boolean m_PiPmodeClosed;
    /**
     * Cached on the first createSubscriptionKey call, so later calls return the same key even if
     * the arguments or intent change.
     */
    private SubscriptionKey m_subscriptionKey;
    private TextView m_watermark;
    private AccountChooser m_accountChooserLogic;

    public static final String FRAGMENT_STATE_PREFIX = "FragmentState:";

    protected abstract void onCreateGuarded(Bundle bundle);

    protected abstract View onCreateViewGuarded(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle);

    protected void onViewCreatedGuarded(View view, Bundle bundle) {
    }

    protected void onViewStateRestoredGuarded(Bundle bundle) {
    }

    protected void onSaveInstanceGuarded(Bundle bundle) {
    }

    protected void onDestroyGuarded() {
    }

    protected void onPostResumeGuarded() {
    }

    /**
     * Dialog id shared by onCreate, which shows the privacy warning, and onCreateDialog, which
     * builds it; subclasses override it together with privacyModeWarningText.
     */
    protected int privacyModeWarningDialogId() {
        return Integer.MAX_VALUE;
    }

    protected String privacyModeWarningText() {
        return null;
    }

    @Override
    public Dialog onCreateDialog(int id, Bundle args) {
        // Only the privacy warning id is handled here; returning null for any other id lets the
        // host activity fall back to its own dialogs.
        if (id == privacyModeWarningDialogId()) {
            SuppressibleDialog dialog = new SuppressibleDialog(getActivity(), id);
            dialog.markSeen();
            dialog.setMessage(privacyModeWarningText());
            dialog.setPositiveButton(ResourceStrings.getString(R.string.OK), null);
            return dialog;
        }

        return null;
    }

    @Override
    public boolean onPrepareDialog(int id, Dialog dialog, Bundle args) {
        return false;
    }

    @Override
    public BaseSubscription<?> getSubscription() {
        return BaseSubscription.EMPTY;
    }

    @Override
    public void onResultCancel() {
    }


    @Override
    public View findViewById(int id) {
        if (m_rootView != null) {
            return m_rootView.findViewById(id);
        } else {
            // The Exception exists only to put a stack trace in the log; callers get null, for
            // example before onCreateView has run or after it failed.
            AppLog.error("Can not find view by id, m_rootView==null on " + this, new Exception("TRACE"));// provoke stacktrace
            return null;
        }
    }

    public View rootView() {
        return m_rootView;
    }

    protected void onPipModeCloseWithDismiss() {
    }

    /**
     * Subclasses that override this need to call super, or the picture-in-picture flag is not
     * reset on resume.
     */
    protected void onResumeGuarded() {
        m_PiPmodeClosed = false;
    }

    protected void onPipModeCloseWithExpand() {
    }

    protected boolean allowedToShow() {
        return ConfigItemsHelper.isEnabled();
    }

    protected boolean isDestroyed() {
        return m_logicDestroyed;
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode);
        // Example: after onStop has set the flag, leaving picture-in-picture calls
        // onPipModeCloseWithDismiss; with no stop since the last resume, it calls
        // onPipModeCloseWithExpand. Entering picture-in-picture calls neither.
        if (m_PiPmodeClosed && !isInPictureInPictureMode) {
            onPipModeCloseWithDismiss();
        }

        if (!m_PiPmodeClosed && !isInPictureInPictureMode) {
            onPipModeCloseWithExpand();
        }
    }


    @Override
    public void onAttach(Context context) {
        logState("onAttach()");
        super.onAttach(context);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        logState("onCreate()");
        try {
            super.onCreate(savedInstanceState);

            // Created before onCreateGuarded runs, so the subclass hook already sees a non-null
            // logic.
            m_logic = new FragmentLogic(this);

            onCreateGuarded(savedInstanceState);
            // don't allow showing it on the screen rotate
            if (!AppLog.isDialogShown(privacyModeWarningDialogId()) && savedInstanceState == null && PersistentSettings.instance.isPrivacyModeWarningDue()) {
                // Shown only on a fresh create with no saved state, when the warning is not
                // already on screen and persisted settings say it is due; the activity then builds
                // it through onCreateDialog.
                showDialog(privacyModeWarningDialogId());
            }
        } catch (Throwable ex) {
            // Any Throwable from super or the subclass is logged and swallowed, so the fragment
            // carries on without its logic or subclass setup.
            Log.e("aTws", "Error in onCreate() on " + this + " : " + ex, ex);
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        logState("onCreateView()");
        try {
            FragmentActivity activity = getActivity();
            // When the host activity is already destroyed, a plain empty View is returned instead
            // of the subclass layout, and m_rootView is left unchanged.
            if (!activity.isDestroyed()) {
                m_rootView = onCreateViewGuarded(inflater, container, savedInstanceState);
                // Layouts without a watermark_text view give null here, which setWatermark logs
                // and then ignores.
                m_watermark = m_rootView.findViewById(R.id.watermark_text);
                setWatermark();
                return m_rootView;
            } else {
                AppLog.warn("onCreateView: activityDestroyed for " + this + "; Returning empty view!");
                return new View(activity);
            }
        } catch (Throwable ex) {
            AppLog.error("Error in onCreateView() on " + this + " : " + ex, ex);
            // On failure null is returned, which the fragment framework treats as a fragment with
            // no view.
            return null;
        }
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        logState("onViewCreated()");
        try {
            super.onViewCreated(view, savedInstanceState);
            if (!getActivity().isDestroyed()) {
                onViewCreatedGuarded(view, savedInstanceState);
            } else {
                AppLog.warn("onViewCreated: activityDestroyed for " + this);
            }
        } catch (Throwable ex) {
            AppLog.error("Error in onViewCreated() on " + this + " : " + ex, ex);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        logState("onActivityCreated()");
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        logState("onViewStateRestored()");
        try {
            super.onViewStateRestored(savedInstanceState);
            if (!getActivity().isDestroyed()) {
                onViewStateRestoredGuarded(savedInstanceState);
            } else {
                AppLog.warn("onViewStateRestored: activityDestroyed for " + this);
            }
        } catch (Throwable ex) {
            AppLog.error("Error in onViewStateRestored() on " + this + " : " + ex, ex);
        }
    }

    @Override
    public void onStart() {
        logState("onStart()");
        super.onStart();
    }

    @Override
    public final void onResume() {
        logState("onResume()");
        try {
            super.onResume();

            // Order: the subclass resume hook, then the logic, then the account chooser, then
            // onPostResumeGuarded, so the post hook runs after everything else has resumed.
            onResumeGuarded();

            if (m_logic != null) {
                m_logic.resume();
            }

            if (m_accountChooserLogic != null) {
                m_accountChooserLogic.onResume();
            }

            onPostResumeGuarded();
        } catch (Throwable ex) {
            AppLog.error("Error in onResume() on " + this + " : " + ex, ex);
        }
    }

    @Override
    public void onPause() {
        logState("onPause()");
        super.onPause();

        if (m_logic != null) {
            m_logic.pause();
        }

        if (m_accountChooserLogic != null) {
            m_accountChooserLogic.onPause();
        }

        // Unless the activity is finishing, state is saved on every pause into a throwaway Bundle,
        // so FragmentLogic.saveState runs even when the system never calls onSaveInstanceState;
        // whatever the subclass writes into that Bundle is discarded.
        if (!getActivity().isFinishing()) {
            saveInstanceStateInt(new Bundle()); // dispatch onSaveInstanceState() immediately
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        logState("onSaveInstanceState()");
        try {
            // Subclass state is written before super, into the same outState that the framework
            // keeps.
            saveInstanceStateInt(outState);
            super.onSaveInstanceState(outState);
        } catch (Throwable ex) {
            AppLog.error("Error in onSaveInstanceState() on " + this + " : " + ex, ex);
        }
    }

    /**
     * Shared by onPause and onSaveInstanceState, so a pause followed by a real save calls
     * onSaveInstanceGuarded and saveState twice.
     */
    public void saveInstanceStateInt(Bundle outState) {
        onSaveInstanceGuarded(outState);

        if (m_logic != null) {
            m_logic.saveState();
        }
    }

    @Override
    public void onStop() {
        logState("onStop()");
        super.onStop();

        if (m_logic != null) {
            m_logic.stop();
        }

        // Marks the fragment as stopped for onPictureInPictureModeChanged; cleared again on the
        // next resume.
        m_PiPmodeClosed = true;
    }

    @Override
    public void onDestroyView() {
        logState("onDestroyView()");
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        logState("onDestroy()");
        super.onDestroy();

        onDestroyLogic();
    }

    @Override
    public void onDetach() {
        logState("onDetach()");
        super.onDetach();
    }

    /**
     * Guarded by m_logicDestroyed, so repeated onDestroy calls do nothing. The account chooser is
     * destroyed first. onDestroyGuarded runs only when the logic was created, and always before
     * the logic itself is destroyed.
     */
    private void onDestroyLogic() {
        if (m_logicDestroyed) {
            return;
        }
        m_logicDestroyed = true;

        if (m_accountChooserLogic != null) {
            m_accountChooserLogic.onDestroy();
        }

        if (m_logic != null) {
            onDestroyGuarded();
            m_logic.destroy();
        }
    }

    protected void logState(String message) {
        logState(this, message);
    }

    public static void logState(Fragment fragment, String message) {
        // Example: the message onResume() becomes FragmentState:(<fragment toString>).onResume(),
        // written to the app log file when file logging is on and to logcat otherwise.
        String result = FRAGMENT_STATE_PREFIX + "(" + fragment + ")." + message;
        if (AppHolder.instance().isFileLoggingEnabled()) {
            AppLog.log(result, true);
        } else {
            Log.i("aTws", result);
        }
    }

    public SubscriptionKey createSubscriptionKey() {
        // The counter is read first from the fragment arguments and then from the activity intent,
        // each defaulting to -1. Example: a counter of 3 gives a key of class name and 3; if both
        // are missing, the key is the class name alone.
        if (m_subscriptionKey == null) {
            int counter = -1;
            Bundle bundle = getArguments();
            if (bundle != null) {
                counter = bundle.getInt("atws.intent.counter", -1);
            }
            if (counter == -1) {
                counter = getActivity().getIntent().getIntExtra("atws.intent.counter", -1);
            }
            String key = getClass().getName();
            m_subscriptionKey = counter == -1 ? new SubscriptionKey(key) : new SubscriptionKey(key, counter);
        }
        return m_subscriptionKey;
    }

    public T locateSubscription() {
        return locateSubscription(createSubscriptionKey());
    }

    public T locateSubscription(SubscriptionKey subscriptionKey) {
        // Returns whatever SubscriptionKeys holds for the key, cast to T with no runtime check, so
        // a mismatched type shows up only where the result is used as T.
        return (T) SubscriptionKeys.find(subscriptionKey);
    }

    protected void setWatermark() {
        if (m_watermark == null) {
            AppLog.warning("Watermark view is not found!");
            return;
        }

        // Shows the upper-cased user name, so trader becomes TRADER; an empty or missing name
        // hides the view with GONE, which also frees its layout space.
        final String userName = Control.getInstance().getUserName();
        if (AppLog.isNotEmpty(userName)) {
            m_watermark.setVisibility(View.VISIBLE);
            final String text = userName.toUpperCase();
            m_watermark.setText(text);
        } else {
            m_watermark.setVisibility(View.GONE);
        }
    }

    /**
     * Needs the inflated root view; once set up, the chooser is resumed, paused and destroyed
     * together with the fragment.
     */
    protected void initAccountChooser(View rootView, boolean isIB) {
        m_accountChooserLogic = new AccountChooser(this, isIB);
        m_accountChooserLogic.setupView(rootView);
    }

    @Override
    public Fragment getFragment() {
        return this;
    }

    /**
     * Dialogs belong to the host activity; nothing is shown while the fragment is detached.
     */
    protected void showDialog(int id) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.showDialog(id);
        }
    }

    protected int accountSelectorLayout() {
        return R.layout.account_selector_base_fragment;
    }
}

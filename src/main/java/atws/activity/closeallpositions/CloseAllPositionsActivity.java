/*
 * Screen that sends an order preview request built by CloseAllPositionsLogic, through a
 * subscription that also builds the preview and error dialogs. On confirm, it either starts full
 * authentication or asks the logic for a request and hands it to the subscription. Order time and
 * cancel time are written into the saved-state bundle and passed back into a fresh logic object
 * when the activity is re-created. The resume, pause and stop callbacks are forwarded to the same
 * logic object.
 */
package atws.activity.closeallpositions;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import account.Account;

import orders.request.OrderPreviewRequest;

import atws.activity.base.BaseActivity;
import atws.app.R;
import atws.app.SubscriptionKeys;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.closeallpositions.CloseAllPositionsLogic;
import atws.shared.activity.closeallpositions.CloseAllPositionsSubscription;
import atws.shared.activity.closeallpositions.NoLimitPriceException;
import atws.shared.activity.order.OrderMarker;
import atws.shared.app.AppHolder;
import atws.shared.dialog.ErrorMessageDialog;
import atws.shared.resources.ResourceStrings;
import atws.shared.ui.TwsToolbar;

import app.control.Control;

public class CloseAllPositionsActivity extends BaseActivity<CloseAllPositionsSubscription<CloseAllPositionsActivity>> implements OrderMarker {

    /**
     * Filled lazily by getSubscription, so other code should read it through that method, not
     * directly.
     */
    private CloseAllPositionsSubscription<CloseAllPositionsActivity> m_subscription;
    /**
     * Null until onCreateGuarded has run, which is why the resume, pause and stop hooks check it
     * before delegating.
     */
    private CloseAllPositionsLogic m_logic;

    @Override
    public BaseSubscription.SubscriptionKey createSubscriptionKey() {
        return SubscriptionKeys.CLOSE_ALL_POSITIONS;
    }

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        ViewGroup root = inflate(R.layout.close_all_positions);
        setContentView(root);

        TwsToolbar toolbar = getTwsToolbar();
        toolbar.setTitleText(ResourceStrings.getString(R.string.CLOSE_ALL_POSITIONS));

        // One listener serves both the toolbar navigation view and the cancel button, so both
        // behave like the back key.
        View.OnClickListener cancelButtonClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        };
        toolbar.getNavigationView().setOnClickListener(cancelButtonClickListener);
        root.findViewById(R.id.cap_cancel).setOnClickListener(cancelButtonClickListener);

        root.findViewById(R.id.cap_confirm).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // When the app needs full authentication, this click only starts that flow and
                // sends nothing itself.
                if (AppHolder.instance().isFullAuthRequired()) {
                    startFullAuthIfNeeded();
                } else {
                    transmitMessage();
                }
            }
        });
        // Both values are null on a first start. After re-creation they hold what
        // onSaveInstanceStateGuarded stored, so the keys here and there must stay identical.
        String orderTime = savedInstanceState != null ? savedInstanceState.getString("atws.cap.order.time.extra") : null;
        String ordCancelTime = savedInstanceState != null ? savedInstanceState.getString("atws.cap.order.cancel.time.extra") : null;
        m_logic = new CloseAllPositionsLogic(this, root, orderTime, ordCancelTime);
        // The dialog for advisor accounts appears only on a first start, so re-creating the
        // activity with saved state does not show it again.
        if (savedInstanceState == null) {
            if (Account.isAdvisor(Control.getInstance().getSelectedAccount())) {
                showDialog(163);
            }
        }
    }

    @Override
    protected void onSaveInstanceStateGuarded(Bundle outState) {
        outState.putString("atws.cap.order.time.extra", m_logic.getOrderTime());
        outState.putString("atws.cap.order.cancel.time.extra", m_logic.getCancelTime());
    }

    @Override
    public CloseAllPositionsSubscription<CloseAllPositionsActivity> getSubscription() {
        // First looks up an existing subscription through locateSubscription. Only if that yields
        // null is a new one built from createSubscriptionKey, and that one is then cached for
        // later calls.
        if (m_subscription == null) {
            m_subscription = (CloseAllPositionsSubscription<CloseAllPositionsActivity>) locateSubscription();
        }
        if (m_subscription == null) {
            m_subscription = new CloseAllPositionsSubscription<CloseAllPositionsActivity>(createSubscriptionKey());
        }
        return m_subscription;
    }

    @Override
    protected void onResumeGuarded() {
        super.onResumeGuarded();
        if (m_logic != null) {
            m_logic.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (m_logic != null) {
            m_logic.onPause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (m_logic != null) {
            m_logic.onStop();
        }
    }

    /**
     * When the logic throws NoLimitPriceException, no order is sent and a long toast asks the user
     * to pick a valid limit price instead.
     */
    private void transmitMessage() {
        try {
            OrderPreviewRequest req = m_logic.createOrderRequest();
            getSubscription().sendOrder(req);
        } catch (NoLimitPriceException ex) {
            Toast.makeText(this, ResourceStrings.getString(R.string.CAP_SELECT_VALID_LIMIT_PRICE), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle data) {
        // Each time the error dialog is shown, its text is reset from the cap_error_message entry,
        // falling back to an empty string when that key is absent.
        if (id == 113 && dialog instanceof ErrorMessageDialog) {
            ErrorMessageDialog d = (ErrorMessageDialog) dialog;
            d.setMessage(data.getString("cap_error_message", ""));
        }
        super.onPrepareDialog(id, dialog, data);
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle bundle) {
        Dialog dialog;
        // The subscription builds both the preview and the error dialog; any other id falls
        // through to the base activity.
        if (id == 110) {
            dialog = getSubscription().createPreviewDialog();
        } else if (id == 113) {
            dialog = getSubscription().createErrorDialog(this, bundle);
        } else {
            dialog = super.onCreateDialog(id, bundle);
        }
        return dialog;
    }

    @Override
    protected String privacyModeWarningText() {
        // The general privacy-mode warning has the screen title inserted into it.
        return ResourceStrings.getString(R.string.PRIVACY_MODE_GENERAL_WARNING, new Object[]{ResourceStrings.getString(R.string.CLOSE_ALL_POSITIONS)});
    }

    @Override
    protected int customTitleLayoutId() {
        return R.layout.window_title_default_back;
    }

    @Override
    protected int privacyModeWarningDialogId() {
        return 170;
    }

    @Override
    protected boolean supportsTheming() {
        return true;
    }

    @Override
    protected boolean showNavMenu() {
        return true;
    }
}

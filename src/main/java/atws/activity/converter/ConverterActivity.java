/*
 * Hosts the currency converter fragment and keeps the fragment's ConverterModel in a
 * ConverterController, so a fragment that attaches later works on the same model. A title-bar
 * reset button clears the fragment. onCreateDialog maps dialog ids to the model's confirm and
 * preview dialogs or to transmit dialogs, and passes any other id to the base class. The two
 * Runnables connect dialog buttons to transmitting the order through the fragment or submitting it
 * through the model. startActivity launches the converter for a result with a currency-pair extra.
 */
package atws.activity.converter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import atws.activity.base.ActivityListener;
import atws.activity.base.BaseSingleFragmentActivity;
import atws.app.R;
import atws.config.ConfigItemsHelper;
import atws.shared.activity.alerts.DialogFactory;
import atws.shared.activity.base.PortfolioViewportHost;
import atws.shared.persistent.PersistentSettings;
import atws.shared.util.ActivityRequestCodes;
import atws.shared.util.ViewUtils;

public class ConverterActivity extends BaseSingleFragmentActivity implements PortfolioViewportHost {

    private ConverterFragment m_fragment;
    private ConverterController m_subscription;

    /**
     * Used by the dialog built for id 94; passes the persisted transmit-order setting to the
     * fragment.
     */
    private Runnable FRAGMENT_ORDER_TRANSMITER = new Runnable() {
        @Override
        public void run() {
            m_fragment.transmitOrder(PersistentSettings.instance.getTransmitOrder());
        }
    };

    /**
     * Used when the transmit confirmation for id 11 is accepted; submits straight through the
     * fragment's model.
     */
    private Runnable ORDER_TRANSMITER = new Runnable() {
        @Override
        public void run() {
            m_fragment.getSubscription().submitOrder();
        }
    };

    @Override
    public void onAttachFragment(Fragment childFragment) {
        super.onAttachFragment(childFragment);
        ConverterController subscription = getSubscription();
        if (childFragment instanceof ConverterFragment) {
            m_fragment = (ConverterFragment) childFragment;
            // On the first attachment the controller stores the fragment's own model; once a model
            // is stored, it is injected into each newly attached fragment instead.
            ConverterModel fragmentSubscription = subscription.getSubscription();
            if (fragmentSubscription == null) {
                subscription.setSubscription(m_fragment.getSubscription());
            } else {
                m_fragment.setSubscription(fragmentSubscription);
            }
        }
    }

    @Override
    protected ActivityListener createFragment() {
        ConverterFragment fragment = new ConverterFragment();
        // The extras carry the currency pair put by startActivity under
        // "atws.converter.fx_currency".
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }

    @Override
    protected ConverterFragment fragment() {
        return (ConverterFragment) super.fragment();
    }

    @Override
    public void onNavMenuClick(View v) {
        super.onBackPressed();
    }

    @Override
    protected void onCreateGuarded(Bundle state) {
        super.onCreateGuarded(state);
        findViewById(R.id.reset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // m_fragment is set only in onAttachFragment, so reset presses before a fragment
                // attaches are ignored.
                if (m_fragment != null) {
                    m_fragment.reset();
                }
            }
        });
    }

    @Override
    protected ConverterController getSubscription() {
        // Lazy lookup: a controller returned by locateSubscription is preferred, and a new one is
        // created only when none is found.
        if (m_subscription == null) {
            m_subscription = (ConverterController) locateSubscription();
        }

        if (m_subscription == null) {
            m_subscription = new ConverterController(this);
        }
        return m_subscription;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isTransparent() {
        return false;
    }

    @Override
    protected boolean supportsTheming() {
        return true;
    }

    @Override
    protected int customTitleLayoutId() {
        return R.layout.window_title_converter;
    }

    @Override
    protected void onResumeGuarded() {
        super.onResumeGuarded();
    }

    /**
     * Define dialogs displayed from this activity.
     *
     * @param dialogId - dialog id.
     * @param bundle
     * @return dialog object.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId, Bundle bundle) {
        Dialog result = null;
        switch (dialogId) {
            // Ids 13, 16, 94 and 11 all go through m_fragment, so a fragment must be attached
            // before any of them is shown.
            case 13:
                result = m_fragment.getSubscription().createConfirmDialog();
                break;

            case 16:
                result = m_fragment.getSubscription().createPreviewDialog();
                break;

            case 94:
                result = DialogFactory.createDialog(this, FRAGMENT_ORDER_TRANSMITER, null, true, dialogId);
                break;

            case 11:
                result = ViewUtils.createConfirmDialog(this, R.string.TRANSMIT_ORDER_CONFIRM, ORDER_TRANSMITER, null);
                // Lets back dismiss the confirmation.
                result.setCancelable(true);
                break;
            case 91:
                result = DialogFactory.createDialog(this, dialogId);
                break;
        }

        // Ids with no case here, and any case whose factory returned null, are handed to the base
        // class.
        if (result == null) {
            result = super.onCreateDialog(dialogId, bundle);
        }
        return result;
    }

    /**
     * Start this activity using context.
     *
     * @param context     -- activity that starts the converter activity
     * @param currencyPair -- currency passed to the converter.
     */
    public static void startActivity(Activity context, String currencyPair) {

        // Returns without launching when ConfigItemsHelper.isBlocked is true for the calling
        // activity.
        if (ConfigItemsHelper.isBlocked(context)) {
            return;
        }

        Intent intent = new Intent(context, ConverterActivity.class);
        intent.putExtra("atws.converter.fx_currency", currencyPair);
        // With CLEAR_TOP and SINGLE_TOP, an existing converter in the task is brought to the
        // front, the activities above it are cleared, and that instance receives the new intent
        // through onNewIntent instead of a second converter being created.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivityForResult(intent, ActivityRequestCodes.REQUEST_CODE);
    }
}

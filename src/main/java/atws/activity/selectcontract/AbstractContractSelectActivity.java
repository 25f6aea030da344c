/*
 * Base class for contract selection screens: it is drawn transparent and keys its subscription by
 * an optional counter from the intent. The ContractSelectPresenter is found or created lazily on
 * the first getSubscription call. Trading permission SSO links open directly, or in privacy mode
 * through dialog 157, whose Bundle carries the link.
 */
package atws.activity.selectcontract;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.Toast;

import atws.activity.base.BaseActivity;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.BaseSubscription.SubscriptionKey;
import atws.shared.sso.SsoAuthenticator;
import atws.shared.util.ViewUtils;

public abstract class AbstractContractSelectActivity extends BaseActivity {

    /**
     * Key for the SSO link inside the dialog's argument Bundle.
     */
    private static final String BUNDLE_TRADING_PERMISSION_GENERAL_SSO = "BUNDLE_TRADING_PERMISSION_GENERAL_SSO";
    
        
    private ContractSelectPresenter m_subscription;
    
    public static SubscriptionKey createSubsKey( int counter) {
        final String name = AbstractContractSelectActivity.class.getName();
        // -1 means no counter, so the key is the class name alone; otherwise a counter of 3, for
        // example, gives the key (name, 3), keeping instances apart.
        return counter == -1 ? new SubscriptionKey( name) : new SubscriptionKey( name, counter);
    }
    
    @Override
    public SubscriptionKey createSubscriptionKey() {
        // A missing intent extra gives -1, the no-counter key.
        return createSubsKey( getIntent().getIntExtra( "atws.intent.counter", -1));
    }
      
    ContractSelectPresenter subscription() {
        return m_subscription;
    }
    
    @Override
    protected boolean isTransparent() {
        return true;
    }
    
    
    abstract void makeSnackbar(String message);
    
    void showMessage(final String message) {
        // Posted to the UI thread, so it may be called from any thread.
        runOnUiThread( new Runnable() {  
            @Override
            public void run() {
                Toast.makeText(AbstractContractSelectActivity.this,  message, Toast.LENGTH_LONG).show();
            }
        });
    }
    
    abstract public void setTypeAheadLoading( boolean isLoading);

    @Override
    protected Dialog onCreateDialog( int id, final Bundle args) {
    
        // 157: trading permission settings requested while in privacy mode
        if (id == 157) {
           // The lambda reads the link from args only when the dialog action runs.
           return ViewUtils.createPrivacyModeDialog( this, () -> SsoAuthenticator.handleSsoLink( this, args.getString(BUNDLE_TRADING_PERMISSION_GENERAL_SSO)) );  
        } else {
            return super.onCreateDialog(id, args);
        }
    }

    public void showTradingPermissionSettings( String ssoLink) {
        // In privacy mode a confirmation dialog comes first; otherwise the link opens at once.
        if (privacyMode()) {
            Bundle args = new Bundle();
            args.putString(BUNDLE_TRADING_PERMISSION_GENERAL_SSO, ssoLink);            
            // The dialog is made again, so that its action opens this link and not an earlier one.
            removeDialog(157);
            showDialog(157, args);
        } else {   
            SsoAuthenticator.handleSsoLink(this, ssoLink);  
        }
    }

    
    @Override
    protected BaseSubscription<?> getSubscription() {
        // The first call reuses a subscription located for this activity, cast to
        // ContractSelectPresenter, or creates one with createSubscriptionKey(); later calls return
        // the cached field.
        if (m_subscription == null) {
            final BaseSubscription<?> locatedSubscription = locateSubscription();
            if (locatedSubscription != null) {
                m_subscription = (ContractSelectPresenter) locatedSubscription;
            } else {
                m_subscription = new ContractSelectPresenter( createSubscriptionKey());    
            }
        }
        return m_subscription;
    }

}

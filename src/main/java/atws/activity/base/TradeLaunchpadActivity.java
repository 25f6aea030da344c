/*
 * Adds an optional trade-launchpad floating button to activities and opens the launchpad as a
 * tagged dialog fragment. Subclasses opt in by overriding enableTradeLaunchpad; inflateContentView
 * then wraps their layout in a base layout holding the button, initTradeLaunchpadFAB wires its
 * click, and each resume shows or hides it by the persisted setting and trading permission. When
 * the launchpad fragment attaches, it is linked to a matching child subscription of the activity's
 * subscription, or its own subscription is added there. A config item toggles the persisted
 * setting and pauses or resumes the app event bus.
 */
package atws.activity.base;

import android.view.View;
import android.view.ViewStub;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import utils.AppLog;

import app.control.Control;

import atws.activity.portfolio.PortfolioSubscription;
import atws.activity.portfolio.TradeLaunchpadFragment;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.config.ConfigItem;
import atws.shared.app.AppEventBus;
import atws.shared.resources.ResourceStrings;
import atws.shared.persistent.PersistentSettings;
import atws.shared.util.ViewUtils;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.List;

public abstract class TradeLaunchpadActivity<T extends BaseSubscription<?>> extends BaseActivity<T> {

    private View m_baseLayoutView;
    private View m_footerView;
    private static final String TRADE_LAUNCHPAD_TAG = "trade_launchpad";

    /**
     * Stays null when the launchpad is disabled or the layout lacks the button.
     */
    private FloatingActionButton m_tradeLaunchpadFAB;

    /**
     * Visibility follows the persisted user setting and whether trading is allowed. It runs on
     * every resume and after the config toggle.
     */
    protected void addOrRemoveFab() {
        ViewUtils.setVisible(m_tradeLaunchpadFAB, isTradeLaunchpadEnabledAndAllowed() && PersistentSettings.instance.isTradeLaunchpadShown());
    }

    @Override
    protected View snackBarView() {
        // The wrapping base layout, when inflated, anchors snackbars instead of the default view.
        return m_baseLayoutView == null ? super.snackBarView() : m_baseLayoutView;
    }

    @Override
    protected void initTradeLaunchpadFAB() {
        if (enableTradeLaunchpad()) {
            m_tradeLaunchpadFAB = (FloatingActionButton) findViewById(R.id.quick_trade_button);
            if (m_tradeLaunchpadFAB != null) {
                m_tradeLaunchpadFAB.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openTradeLaunchpad();
                    }
                });
                // This first visibility ignores the persisted show setting; addOrRemoveFab applies
                // it on resume.
                ViewUtils.setVisible(m_tradeLaunchpadFAB, isTradeLaunchpadEnabledAndAllowed());
            } else {
                AppLog.warn("Trade launchpad is allowed for current screen but it's missing from the layout!");
            }
        }
    }

    public boolean isTradeLaunchpadEnabledAndAllowed() {
        return enableTradeLaunchpad() && ViewUtils.isTradingAllowed();
    }

    public void hideTradeLaunchpad(boolean hide) {

        // Hiding always wins; showing still needs the launchpad enabled and trading allowed, but
        // not the persisted setting.
        boolean visible = isTradeLaunchpadEnabledAndAllowed() && !hide;
        ViewUtils.setVisible(m_tradeLaunchpadFAB, visible);
    }


    public void openTradeLaunchpad() {
        // Showing a dialog fragment after state is saved would make the commit throw, so the
        // request is dropped.
        if (states().isStateSaved() || isFinishing()) {
            AppLog.warn("Couldn't open Trade Launchpad as Activity has already saved its state");
            return;
        }

        FragmentManager supportFragmentManager = getSupportFragmentManager();
        // Pending transactions are flushed so a launchpad shown just before is found by its tag
        // and not shown twice.
        supportFragmentManager.executePendingTransactions();
        Fragment fragment = supportFragmentManager.findFragmentByTag(TRADE_LAUNCHPAD_TAG);
        if (fragment == null) {
            TradeLaunchpadFragment
                    .createFragment()
                    .show(supportFragmentManager, TRADE_LAUNCHPAD_TAG);
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        if (fragment instanceof TradeLaunchpadFragment) {
            // Falls back to locateSubscription when the activity has none yet; with neither, the
            // fragment is left unlinked.
            BaseSubscription<?> subscription = getSubscriptionInt();

            if (subscription != null) {
                TradeLaunchpadFragment tradeLaunchpadFragment = (TradeLaunchpadFragment) fragment;
                BaseSubscription<?> subToUse = null;
                List<BaseSubscription<?>> subScriptions = subscription.getSubscriptions();
                // Every child is checked, so with several matching keys the last one is used.
                for (BaseSubscription<?> s : subScriptions) {
                    if (s.getSubscriptionKey().equals(tradeLaunchpadFragment.subscriptionKey())) {
                        subToUse = s;
                    }
                }
                // Without a match the fragment's own subscription, if any, is registered as a
                // child; with a match the fragment takes the existing one, which the cast requires
                // to be a PortfolioSubscription.
                if (subToUse == null) {
                    subToUse = tradeLaunchpadFragment.getSubscription();
                    if (subToUse != null) {
                        subscription.addSubscription(subToUse);
                    }
                } else {
                    tradeLaunchpadFragment.setSubscription((PortfolioSubscription) subToUse);
                }
            }
        }
    }

    private BaseSubscription<?> getSubscriptionInt() {
        BaseSubscription<?> result = getSubscription();
        if (result == null) {
            result = locateSubscription();
        }
        return result;
    }

    /**
     * Subclasses may override this hook; addOrRemoveFabPlaceHolderToList is the list helper they
     * can call from it.
     */
    protected void addOrRemoveFabPlaceHolder() {

    }

    protected boolean enableTradeLaunchpad() {
        return false;
    }

    @Override
    protected void inflateContentView(int layoutId, View parent) {
        // With the launchpad, the outer stub receives the button's base layout and the subclass
        // layout goes into its nested stub; otherwise the subclass layout goes straight into the
        // outer stub.
        ViewStub contentViewStub = (ViewStub) parent.findViewById(R.id.contentViewStub);
        if (enableTradeLaunchpad()) {
            contentViewStub.setLayoutResource(R.layout.trade_launchpad_fab_base);
            m_baseLayoutView = contentViewStub.inflate();
            contentViewStub = (ViewStub) m_baseLayoutView.findViewById(R.id.realContentViewStub);
            contentViewStub.setLayoutResource(layoutId);
            contentViewStub.inflate();
        } else {
            contentViewStub.setLayoutResource(layoutId);
            contentViewStub.inflate();
        }
    }

    @Override
    protected void onResumeGuarded() {
        super.onResumeGuarded();
        addOrRemoveFab();
        addOrRemoveFabPlaceHolder();
    }

    protected void addOrRemoveFabPlaceHolderToList(ListView listView) {
        if (listView == null) {
            return;
        }
        if (isTradeLaunchpadEnabledAndAllowed()) {
            // The footer is inflated once and reused; removing it before re-adding keeps repeated
            // calls from stacking several placeholders, and it is added as non-selectable.
            if (m_footerView != null) {
                listView.removeFooterView(m_footerView);
            } else {
                m_footerView = getLayoutInflater().inflate(R.layout.fab_placeholder, null);
            }
            listView.addFooterView(m_footerView, null, false);
        } else {
            if (m_footerView != null) {
                listView.removeFooterView(m_footerView);
            }
        }
    }

    public void setupShowTradeLaunchpadConfigItem(List<ConfigItem<? extends Object>> cfgItems) {
        // The item appears only when the read-only state allows the trade launchpad.
        if (Control.getInstance().getReadOnlyState().isAllowTradeLaunchpad()) {
            Runnable toggleAction = new Runnable() {
                @Override
                public void run() {
                    // Flips the stored flag, re-applies button visibility, resumes the event bus
                    // when shown or pauses it when hidden, and refreshes placeholders last.
                    boolean isShown = !PersistentSettings.instance.isTradeLaunchpadShown();
                    PersistentSettings.instance.setTradeLaunchpadShown(isShown);
                    addOrRemoveFab();
                    if (isShown) {
                        AppEventBus.instance().resume();
                    } else {
                        AppEventBus.instance().pause();
                    }
                    addOrRemoveFabPlaceHolder();
                }
            };
            // The check box starts from the currently stored flag.
            cfgItems.add(new ConfigItem<Boolean>(ResourceStrings.getString(R.string.TRADE_BUTTON),
                    ConfigItem.Kind.CHECK_BOX_DISMISS, toggleAction, PersistentSettings.instance.isTradeLaunchpadShown(), "DisplayCashRows"));
        }
    }
}

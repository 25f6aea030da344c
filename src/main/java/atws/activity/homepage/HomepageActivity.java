/*
 * Hosts the web-driven home page and leaves it for the portfolio once AppSettings no longer allows
 * a home page. Two listeners check this: one for feature changes and one for web app descriptor
 * changes. They are added in onResumeGuarded and removed in onPause. The state of the web app's
 * configuration screen is kept by the HomepageSubscription found through SubscriptionKeys. While
 * configure has been sent, the activity is not a navigation root, its toolbar is hidden, and both
 * back and the nav menu close that screen instead of navigating. The config menu offers a
 * customize action only while that screen is closed.
 */
package atws.activity.homepage;

import android.content.Intent;
import android.os.Bundle;
import android.text.Layout;
import android.view.View;
import android.widget.TextView;

import utils.AppLog;

import app.control.AllowedFeatures;
import app.control.Control;
import app.control.StatusListener;

import atws.activity.partitions.PartitionedPortfolioActivity;
import atws.activity.portfolio.PortfolioActivity;
import atws.activity.webdrv.RestWebAppDescriptor;
import atws.activity.webdrv.WebDrivenFragment;
import atws.activity.webdrv.WebDrivenFragmentActivity;
import atws.activity.webdrv.WebDrivenSubscription;
import atws.app.R;
import atws.app.SubscriptionKeys;
import atws.config.ConfigItemsHelper;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.config.ConfigItem;
import atws.shared.activity.config.ConfigItemsHost;
import atws.shared.app.AppSettings;
import atws.shared.resources.ResourceStrings;
import atws.shared.persistent.PersistentSettings2;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

import text.TemplateFormatter;

/**
 * Home Page Activity, hosts the homepage web-driven fragment.
 */
public class HomepageActivity extends WebDrivenFragmentActivity implements ConfigItemsHost {

    /**
     * Acts only when the new feature state is set. isReady returns true, so this listener is
     * always ready to receive results.
     */
    private StatusListener m_featureListener = new StatusListener() {
        @Override
        public void onResult(AllowedFeatures newState, boolean newStateIsSet) {
            if (newStateIsSet && !isHomePageAllowed()) {
                finishAndOpenPortfolio();
            }
        }
        @Override
        public boolean isReady() {
            return true;
        }
    };

    private Runnable m_webAppDescriptorListener = new Runnable() {
        @Override
        public void run() {
            // The check is posted to the UI thread, where finish and startActivity run.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isHomePageAllowed()) {
                        finishAndOpenPortfolio();
                    }
                }
            });
        }
    };

    public static boolean isHomePageAllowed() {
        return AppSettings.instance().homePageAllowed();
    }

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
        // The title is only customised in release builds. When the mobile template resolves to one
        // fixed name, the company name is used instead, shown over up to two lines balanced by the
        // break strategy.
        if (Control.isReleaseBuild()) {
            String title = TemplateFormatter.resolve("${mobileTws}");
            if (AppLog.areEqual("Acme Mobile", title)) {
                title = TemplateFormatter.resolve("${companyName}");
                TextView titleView = (TextView) getTwsToolbar().getTitleView();
                titleView.setMaxLines(2);
                titleView.setBreakStrategy(Layout.BREAK_STRATEGY_BALANCED);
            }
            // An empty or null resolved title falls back to the HOMEPAGE string resource.
            setTitle(!AppLog.isNotEmpty(title) ? ResourceStrings.getString(R.string.HOMEPAGE) : title);
        }
        PersistentSettings2 settings = UserPersistentStorage.instance();
        // The opened flag is recorded only when user storage is available.
        if (settings != null) {
            settings.setHomepageOpened(true);
        }
        // Sets the toolbar's initial visibility from the current configuration state.
        onWebAppScreenChanged();
    }

    @Override
    protected WebDrivenFragment createFragment() {
        Bundle args = getIntent().getExtras();
        // The fragment gets the intent's extras as its arguments.
        HomepageFragment<? extends WebDrivenSubscription<?>> fragment = new HomepageFragment<WebDrivenSubscription<?>>();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public boolean isNavigationRoot() {
        // Example: opened from the nav menu with configure not sent gives true. Once configure is
        // sent, or when not opened from the menu, it gives false.
        return fromNavMenu() && !isWebAppConfigurationScreenOpened();
    }

    @Override
    protected boolean isTransparent() {
        return true;
    }

    @Override
    public void onNavMenuClick(View view) {
        // When the activity is not a root, the nav button and back both close the configuration
        // screen.
        if (isNavigationRoot()) {
            super.onNavMenuClick(view);
        } else {
            webAppConfigureScreen(false);
        }
    }

    @Override
    public void onBackPressed() {
        if (isNavigationRoot()) {
            super.onBackPressed();
        } else {
            webAppConfigureScreen(false);
        }
    }

    @Override
    protected BaseSubscription<?> getSubscription() {
        // The activity has no subscription of its own; the home page subscription is found through
        // SubscriptionKeys.HOMEPAGE.
        return BaseSubscription.NONE;
    }

    @Override
    protected int customTitleLayoutId() {
        return Control.isReleaseBuild() ? R.layout.window_title_homepage_wl : R.layout.window_title_privacy_3dot_logo;
    }

    @Override
    public List<ConfigItem<? extends Object>> configItemsList() {
        List<ConfigItem<? extends Object>> list = new ArrayList<ConfigItem<? extends Object>>();
        ConfigItemsHelper.addCommonItems(this, list);

        // The customize item is added only when homepage configuration is enabled and configure
        // has not been sent. A missing subscription counts as not sent.
        if (Control.getInstance().getReadOnlyState().isHomepageConfigEnabled()) {
            Runnable customizePage = new Runnable() {
                @Override
                public void run() {
                    webAppConfigureScreen(true);
                }
            };

            HomepageSubscription subscription = homepageSubscription();
            boolean customizeAlreadyClicked = subscription != null ? subscription.isConfigureSent() : false;
            if (!customizeAlreadyClicked) {
                list.add(new ConfigItem<Object>(ResourceStrings.getString(R.string.CUSTOMIZE_PAGE),
                                          ConfigItem.Kind.ACTION,
                                          customizePage, null, "HomepageSettings"));
            }
        }

        return list;
    }

    private boolean isWebAppConfigurationScreenOpened() {
        HomepageSubscription subscription = homepageSubscription();
        if (subscription != null) {
            return subscription.isConfigureSent();
        }
        return false;
    }

    /**
     * Sends the show or hide request, then re-evaluates the toolbar visibility. Without a
     * subscription nothing changes and only an error is logged.
     */
    private void webAppConfigureScreen(boolean show) {
        HomepageSubscription subscription = homepageSubscription();
        if (subscription != null) {
            subscription.sendConfigure(show);
            onWebAppScreenChanged();
        } else {
            AppLog.error("HomepageActivity. Can't send configure message to webapp. Subscription is not found");
        }
    }

    private HomepageSubscription homepageSubscription() {
        // A null result, or a subscription of any other type under the HOMEPAGE key, yields null.
        BaseSubscription<?> subscription = SubscriptionKeys.find(SubscriptionKeys.HOMEPAGE);
        return subscription instanceof HomepageSubscription ? (HomepageSubscription) subscription : null;
    }

    protected void onWebAppScreenChanged() {
        boolean navigationRoot = isNavigationRoot();
        ViewUtils.setVisible(getTwsToolbar(), navigationRoot);
    }

    @Override
    protected void onResumeGuarded() {
        super.onResumeGuarded();
        // The listeners are active only between resume and pause.
        Control.getInstance().getReadOnlyState().addListener(m_featureListener);
        RestWebAppDescriptor.addListener(m_webAppDescriptorListener);
    }

    @Override
    protected void onPause() {
        Control.getInstance().getReadOnlyState().removeListener(m_featureListener);
        RestWebAppDescriptor.removeListener(m_webAppDescriptorListener);
        super.onPause();
    }

    private void finishAndOpenPortfolio() {
        // The portfolio screen class depends on the partitioned-portfolio flag, and the intent
        // carries from_nav_menu set to true.
        finish();

        Class<?> cls = Control.getInstance().getReadOnlyState().isAllowPartitionPortfolio() ? PartitionedPortfolioActivity.class : PortfolioActivity.class;
        Intent intent = new Intent(this, cls);
        intent.putExtra("from_nav_menu", true);
        startActivity(intent);
    }
}

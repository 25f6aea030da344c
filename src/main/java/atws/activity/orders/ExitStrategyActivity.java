/*
 * Shows the exit strategy screen for one order, whose id and side arrive in the launching intent.
 * The activity owns an ExitStrategyPanel that holds the UI state, and a lazily found or created
 * ExitStrategyPresenter that drives the data. Presenter events come back through the public
 * callbacks, which hand work to the panel, mostly on the UI thread. The panel must be bound in
 * onCreateGuarded before getSubscription runs, because a new presenter is built from the panel's
 * params.
 */
package atws.activity.orders;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

import utils.AppLog;

import atws.activity.base.BaseActivity;
import atws.app.R;
import atws.app.SubscriptionKeys;
import atws.config.ConfigItemsHelper;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.ChartSubscription;
import atws.shared.chart.ChartEventListener;
import atws.shared.model.RecordUpdateListener;
import atws.shared.util.ThemeResolver;

import app.control.OrderRecord;

public class ExitStrategyActivity extends BaseActivity<ExitStrategyPresenter> implements ChartSubscription.ChartSizeHost, RecordUpdateListener {

    /**
     * Read from the intent in onCreateGuarded; it defaults to 0 when the extra is absent.
     */
    private long m_orderId;
    private char m_side;
    /**
     * Stays null until getSubscription first runs; the dialog and submit paths read it directly.
     */
    private ExitStrategyPresenter m_subscription;
    private ExitStrategyPanel m_uiLogic;

    @Override
    protected int getThemeId() {
        return ThemeResolver.pickBestTheme(
                new ThemeResolver(R.style.TwsLightTheme_ColoredWindowTitle, 0, false),
                new ThemeResolver(R.style.TwsDarkTheme_ColoredWindowTitle, 1, false),
                new ThemeResolver(R.style.TwsLightThemeInverted_ColoredWindowTitle, 0, true),
                new ThemeResolver(R.style.TwsDarkThemeInverted_ColoredWindowTitle, 1, true)
        );
    }

    @Override
    public BaseSubscription.SubscriptionKey createSubscriptionKey() {
        return SubscriptionKeys.EXIT_STRATEGY;
    }

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        Intent intent = getIntent();
        // The side falls back to '?' when the extra is missing, so the presenter always gets some
        // char.
        m_orderId = intent.getLongExtra("atws.act.order.orderId", 0);
        m_side = intent.getCharExtra("atws.act.contractdetails.orderSide", '?');

        setContentView(R.layout.exit_strategy);

        getTwsToolbar().getNavigationView().setOnClickListener(v -> onBackPressed());

        m_uiLogic = new ExitStrategyPanel();
        // Binding against the decor view lets the panel find every view in the inflated layout.
        m_uiLogic.bind(this, getWindow().getDecorView(), m_orderId);
    }

    @Override
    protected void onDestroyGuarded() {
        // The panel is torn down before the base class releases the activity's own resources.
        m_uiLogic.destroy();
        super.onDestroyGuarded();
    }

    @Override
    protected void onSaveInstanceStateGuarded(Bundle outState) {
        super.onSaveInstanceStateGuarded(outState);
        // The base state is written first, then the panel adds its own keys to the same bundle.
        m_uiLogic.saveState(outState);
    }

    @Override
    protected void onRestoreInstanceStateGuarded(Bundle savedInstanceState) {
        super.onRestoreInstanceStateGuarded(savedInstanceState);
        m_uiLogic.restoreState(savedInstanceState);
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        // Ids 13 and 16 delegate to the presenter's dialogs; any other id goes to the base class,
        // and a null result is logged.
        if (id == 175) {
            return new ExitStrategyPreviewDialog(this);
        } else if (id == 13) {
            return m_subscription.getMessageDialog();
        } else if (id == 16) {
            return m_subscription.getWarningDialog();
        } else {
            Dialog dialog = super.onCreateDialog(id, args);
            if (dialog == null) {
                AppLog.err("unsupported id=" + id + " in ExitStrategyActivity.onCreateDialog");
            }
            return dialog;
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        if (id == 175) {
            ExitStrategyPreviewDialog previewDialog = (ExitStrategyPreviewDialog) dialog;
            // Preview arguments are re-bound on every show, because the dialog instance is reused
            // after its first creation.
            previewDialog.bindSubscription(this, args);
        }
        super.onPrepareDialog(id, dialog, args);
    }

    @Override
    protected ExitStrategyPresenter getSubscription() {
        if (m_subscription == null) {
            // A presenter kept under the same subscription key is reused, so its state carries
            // over when the activity is recreated.
            ExitStrategyPresenter cachedSubscription = locateSubscription(createSubscriptionKey());
            m_subscription = cachedSubscription != null ? cachedSubscription : new ExitStrategyPresenter(m_orderId, m_side, m_uiLogic.getParams());
        }
        return m_subscription;
    }

    @Override
    protected int customTitleLayoutId() {
        return R.layout.window_title_default_back;
    }

    @Override
    protected boolean supportsTheming() {
        return true;
    }

    public static Intent createIntent(Activity activity) {
        try {
            // createPackageContext can throw a checked exception, which sneakyThrow rethrows
            // unchecked.
            return new Intent(activity.createPackageContext(ConfigItemsHelper.PACKAGE_NAME, 0), ExitStrategyActivity.class);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public void updateFromRecord(final OrderRecord record) {
        runOnUiThread(() -> {
            // Record updates can arrive after teardown, so a posted update is dropped once the
            // activity is destroyed.
            if (!isDestroyed()) {
                m_uiLogic.setParams(record);
            }
        });
    }

    public void onParentOrderLoaded() {
        m_uiLogic.loadOrderData();
    }

    public void onPriceProbabilityLoaded() {
        m_uiLogic.refreshOnUiThread();
    }

    public void onParentOrderUpdated() {
        // Posted to the UI thread because this callback can be invoked off it.
        runOnUiThread(() -> m_uiLogic.updateButtonStates());
    }

    public void onSubmitPressed() {
        // Only valid after getSubscription has set m_subscription.
        m_subscription.submit();
    }

    public void onOrderSubmitted() {
        finish();
    }

    public void updateSnapshotButton() {
        m_uiLogic.clearPreview();
    }

    @Override
    public ChartEventListener getChartPaintCallback() {
        return m_uiLogic.getSurface();
    }

    @Override
    public void updateChartSize() {
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so nothing is checked and the original throwable propagates
        // unchanged; the return type only lets callers write "throw sneakyThrow(e)".
        throw (T) thrown;
    }
}

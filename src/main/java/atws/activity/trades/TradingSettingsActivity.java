/*
 * Hosts a web-driven TradingSettingsFragment and offers static entry points that build its start
 * intent and launch it. The intent carries an optional conidExchange and an oppisim flag, which
 * the fragment reads from its arguments. Back presses are sent to the web app, while the title's
 * nav button performs a plain back. Launches are skipped when ConfigItemsHelper reports that the
 * start is blocked.
 */
package atws.activity.trades;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import utils.AppLog;

import atws.activity.base.BackPressHandler;
import atws.activity.webdrv.WebDrivenFragment;
import atws.activity.webdrv.WebDrivenFragmentActivity;
import atws.activity.webdrv.WebDrivenSubscription;
import atws.app.R;
import atws.config.ConfigItemsHelper;

public class TradingSettingsActivity<T extends WebDrivenSubscription<?>> extends WebDrivenFragmentActivity<T> {

    @Override
    public BackPressHandler.BackPressAction backPressAction() {
        return BackPressHandler.BackPressAction.SEND_ACTION_TO_WEB_APP;
    }

    @Override
    protected int customTitleLayoutId() {
        return R.layout.window_title_default_back;
    }

    @Override
    protected WebDrivenFragment createFragment() {
        WebDrivenFragment fragment = new TradingSettingsFragment<T>();
        // The intent extras become the fragment arguments; they are null when the intent was built
        // with neither value.
        fragment.setArguments(this.getIntent().getExtras());
        return fragment;
    }

    @Override
    public boolean isNavigationRoot() {
        return false;
    }

    @Override
    public void onNavMenuClick(View view) {
        super.onBackPressed();
    }

    public static void openMainScreen(Activity activity) {
        openMainScreen(activity, 0);
    }

    public static void openMainScreen(Activity activity, int requestCode) {
        startActivity(activity, getStartingIntent(activity, null, false), requestCode);
    }

    public static void openSpecificTickerPreset(Activity activity, String conidEx, boolean oppisim, int requestCode) {
        startActivity(activity, getStartingIntent(activity, conidEx, oppisim), requestCode);
    }

    public static void openDecisionMaker(Activity activity, int requestCode) {
        // The decision maker is opened by passing DECISION_MAKER in the conidExchange slot.
        startActivity(activity, getStartingIntent(activity, DECISION_MAKER_CONID, false), requestCode);
    }

    private static final String DECISION_MAKER_CONID = "DECISION_MAKER";

    /**
     * Reads CEX and OPIM from a link; a missing OPIM parses as false, and a null uri yields an
     * intent with no extras.
     */
    public static Intent getStartingIntent(Activity activity, Uri uri) {
        String conidEx = null;
        boolean oppisim = false;

        if (uri != null) {
            conidEx = uri.getQueryParameter("CEX");
            String oppisimStr = uri.getQueryParameter("OPIM");
            oppisim = Boolean.parseBoolean(oppisimStr);
        }

        return getStartingIntent(activity, conidEx, oppisim);
    }

    public static Intent getStartingIntent(Activity activity, String conidEx, boolean oppisim) {
        if (activity == null) {
            return null;
        }

        Intent intent = new Intent(activity, TradingSettingsActivity.class);
        Bundle bundle = null;
        // A bundle is created only when needed, so an empty conidExchange with oppisim false
        // leaves the intent without extras, while ("X", true) puts both keys.
        if (AppLog.isNotEmpty(conidEx)) {
            bundle = new Bundle();
            bundle.putString("atws.activity.conidExchange", conidEx);
        }

        if (oppisim) {
            if (bundle == null) {
                bundle = new Bundle();
            }
            bundle.putBoolean("atws.activity.trading.settings.oppisim", true);
        }

        if (bundle != null) {
            intent.putExtras(bundle);
        }

        return intent;
    }

    private static void startActivity(Activity callingActivity, Intent intent, int requestCode) {
        if (!ConfigItemsHelper.isStartBlocked(callingActivity)) {
            // A request code of 0 starts the activity without expecting a result; any other value
            // uses startActivityForResult, so openMainScreen(activity) never asks for one.
            if (requestCode != 0) {
                callingActivity.startActivityForResult(intent, requestCode);
            } else {
                callingActivity.startActivity(intent);
            }
        }
    }
}

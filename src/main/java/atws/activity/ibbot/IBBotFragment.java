/*
 * Creates the bot web fragment, wiring launch arguments into the shared IBBOT subscription and
 * timing setup from creation to the first handshake check. If that setup takes over two seconds,
 * the process-wide s_lowPerformance flag is set, and IBBotSubscription reads it to disable
 * animations.
 */
package atws.activity.ibbot;

import android.os.Bundle;

import utils.AppLog;

import atws.activity.webdrv.WebDrivenFragment;
import atws.activity.webdrv.WebDrivenSubscription;
import atws.app.R;
import atws.app.SubscriptionKeys;
import atws.shared.activity.order.OrderDataParcelFactory;
import atws.shared.resources.ResourceStrings;

import com.connection.diagnostics.PerformanceTimer;

import java.util.concurrent.TimeUnit;

public class IBBotFragment<T extends WebDrivenSubscription<?>> extends WebDrivenFragment<T> {

    /**
     * Static, so once set it stays set for all later fragments, and the timer is no longer
     * started.
     */
    private static boolean s_lowPerformance;
    private final PerformanceTimer s_statDataNano = new PerformanceTimer();

    public static boolean lowPerformance() {
        return s_lowPerformance;
    }

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        // The timer starts before the base creation so the measured time includes it.
        if (!s_lowPerformance) {
            s_statDataNano.setEnabled(true);
            s_statDataNano.start();
        }
        super.onCreateGuarded(savedInstanceState);
    }

    @Override
    protected String privacyModeWarningText() {
        return ResourceStrings.getString(R.string.PRIVACY_MODE_GENERAL_WARNING, ResourceStrings.getString(R.string.IBOT));
    }

    /**
     * Reuses a registered IBBOT subscription when one exists. Each argument is applied every time,
     * so a key missing from the arguments resets the earlier value to null.
     */
    @Override
    protected WebDrivenSubscription locateOrCreateSubscription(Bundle savedInstanceState) {
        IBBotSubscription subscription = (IBBotSubscription) locateSubscription(SubscriptionKeys.IBBOT);
        if (subscription == null) {
            subscription = new IBBotSubscription(SubscriptionKeys.IBBOT);
        }
        Bundle args = getArguments();
        if (args != null) {
            subscription.setOrderData((OrderDataParcelFactory) (args.containsKey("atws.bot.order.data") ? args.getParcelable("atws.bot.order.data") : null));
            subscription.setOriginId(args.getString("bot_origin"));
            subscription.setConid(args.getString("bot_conidex"));
            subscription.setIntent(args.getString("atws.bot.intent.id"), args.getBundle("atws.bot.intent.parameters"));
        }
        return subscription;
    }

    @Override
    public void sendHandshakeIfNeeded() {
        if (!s_lowPerformance) {
            // For example, 2.5 s of elapsed time exceeds the 2 s limit, marks low performance and
            // logs the timer summary; the timer is disabled after the first check either way.
            if (s_statDataNano.elapsedNanos() > TimeUnit.SECONDS.toNanos(2)) {
                s_lowPerformance = true;
                AppLog.logInfo("Setup of IBot webapp took: " + s_statDataNano.summary());
            }
        }
        s_statDataNano.setEnabled(false);
        super.sendHandshakeIfNeeded();
    }

    @Override
    protected int privacyModeWarningDialogId() {
        return 155;
    }
}

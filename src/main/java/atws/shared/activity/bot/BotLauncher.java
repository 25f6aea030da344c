/*
 * Starts the bot screen whose activity class AppHolder supplies. The order path sends the origin,
 * the contract and optional order data, and it logs any failure under the origin tag. The FYI path
 * sends only a start flag and lets exceptions reach the caller.
 */
package atws.shared.activity.bot;

import android.content.Context;
import android.content.Intent;

import utils.AppLog;

import atws.shared.activity.order.OrderDataParcelFactory;
import atws.shared.app.AppHolder;

import app.control.OrderRecord;

public abstract class BotLauncher {
    public static void startBotActivity(Context context, String origin, OrderRecord record, OrderDataParcelFactory orderData) {
        try {
            Intent intent = new Intent(context, AppHolder.instance().ibBotActivity());
            intent.putExtra("bot_origin", origin);
            intent.putExtra("bot_conidex", record.getConidExchange());
            // Order data is optional; without it the screen gets only origin and contract.
            if (orderData != null) {
                intent.putExtra("atws.bot.order.data", orderData);
            }
            context.startActivity(intent);
        } catch (Exception e) {
            AppLog.log(origin + ": couldn't open IBBotActivity " + e.getMessage(), true);
        }
    }

    public static void startFyiBotActivity(Context context) {
        final Intent intent = new Intent(context, AppHolder.instance().ibBotActivity());
        intent.putExtra("fyi_bot_start", true);
        context.startActivity(intent);
    }
}

/*
 * Shows a bottom sheet that sums up the exit orders before they are sent. It has one row per
 * enabled attached order, with a description and an icon, and a label and value list covering
 * account, symbol, quantity, order type, prices, time in force and outside-hours setting. The
 * constructor inflates the layout and routes the submit button to the activity. bindSubscription
 * must be called afterwards to fill the content from the activity's presenter.
 */
package atws.activity.orders;

import orders.OrderType;
import app.orders.ContractOrder;
import app.orders.TifOrder;

import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import utils.AppLog;

import atws.app.R;
import atws.shared.activity.order.AttachedOrderBuilder;
import atws.shared.activity.order.OrderData;
import atws.shared.resources.ResourceStrings;
import atws.shared.persistent.PersistentSettings;
import atws.shared.util.ViewUtils;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;
import java.util.List;

import contract.ContractInfo;
import contract.SymbolFormatter;

import control.OrderSide;

import account.AccountManager;

public class ExitStrategyPreviewDialog extends BottomSheetDialog {

    private final View contentView;

    ExitStrategyPreviewDialog(final ExitStrategyActivity activity) {
        super(activity);
        setOwnerActivity(activity);

        contentView = getLayoutInflater().inflate(R.layout.exit_strategy_preview, null);
        Button bt = contentView.findViewById(R.id.submit_button);
        bt.setOnClickListener(v -> submitOrder(activity, v));
        setContentView(contentView);
        // Must follow setContentView, because the behavior is read from the content's parent,
        // which exists only once the view sits in the sheet.
        setPeekHeight(contentView);
    }

    private static void submitOrder(final ExitStrategyActivity activity, View v) {
        activity.onSubmitPressed();
    }

    public void bindSubscription(final ExitStrategyActivity activity, Bundle savedInstanceState) {
        final ExitStrategyPresenter subscription = activity.getSubscription();
        bindAttachRow(R.id.profit_taker, subscription.getProfitTakerField());
        bindAttachRow(R.id.stop_loss, subscription.getStopLossField());
        fillSummary(subscription);
    }

    /**
     * Quantity falls back to 0 when the record has no size. Without order rules, price becomes
     * null and trading currency becomes empty text.
     */
    private void fillSummary(ExitStrategyPresenter subscription) {
        OrderData record = subscription.getOrderDataSource();
        ContractOrder order = subscription.getOrderRules();
        String accountId = AccountManager.findAccount(record.getAccount()).getDisplayName();
        TextView accountField = contentView.findViewById(R.id.accountValue);
        accountField.setText(accountId);

        AttachedOrderBuilder profitTaker = subscription.getProfitTakerField();
        AttachedOrderBuilder stopLoss = subscription.getStopLossField();

        LinearLayout list = contentView.findViewById(R.id.list);
        // Rows are cleared first so that binding again does not duplicate them.
        list.removeAllViews();
        OrderSide side = OrderSide.fromCode(AppLog.toChar(record.getSide()));
        ContractInfo info = ContractInfo.fromKey(record.getContractType());
        Number size = record.getSize();
        double quantity = size != null ? size.doubleValue() : 0.0;
        String price = order != null ? order.getPrice() : null;
        String quantityValue = ContractOrder.formatQuantity(
                quantity,
                false,
                price,
                info,
                order != null ? order.tradingCurrency() : "",
                AppLog.toBoolean(record.getQuantityFlag(), false),
                side.getDisplayName());
        boolean hasProfitTaker = profitTaker.isEnabled();
        boolean hasStopLoss = stopLoss.isEnabled();
        // Bracket when both sides are enabled, Limit for profit-taker only, and Stop otherwise,
        // which includes the case where neither side is enabled.
        String orderType = hasProfitTaker
                ? hasStopLoss
                ? ResourceStrings.getString(R.string.BRACKET)
                : OrderType.LIMIT.getDisplayName()
                : OrderType.STOP.getDisplayName();
        String symInfo = SymbolFormatter.formatSymbol(subscription.getOrder());

        List<Pair<String, String>> list2 = new ArrayList<>();
        list2.add(new Pair<>(ResourceStrings.getString(R.string.SYMBOL), symInfo));
        list2.add(new Pair<>(ResourceStrings.getString(R.string.QUANTITY), quantityValue));
        list2.add(new Pair<>(ResourceStrings.getString(R.string.ORDER_TYPE_2), orderType));
        if (hasProfitTaker) {
            String limitPrice = profitTaker.getOrder().getDisplayPrice();
            list2.add(new Pair<>(ResourceStrings.getString(R.string.PROFIT_TAKER_LIMIT_PRICE), limitPrice));
        }
        if (hasStopLoss) {
            String stopPrice = stopLoss.getOrder().getDisplayPrice();
            list2.add(new Pair<>(ResourceStrings.getString(R.string.STOP_LOSS_STOP_PRICE), stopPrice));
        }
        // Time in force and outside-hours rows show fixed values, not values read from the order.
        list2.add(new Pair<>(ResourceStrings.getString(R.string.TIME_IN_FORCE), TifOrder.DEFAULT.getDisplayName()));
        list2.add(new Pair<>(ResourceStrings.getString(R.string.OUTSIDE_RTH), ResourceStrings.getString(R.string.NO)));

        LayoutInflater inflater = getLayoutInflater();
        for (Pair<String, String> pair : list2) {
            View row = inflater.inflate(R.layout.exit_strategy_preview_label_value, list, false);
            ((TextView) row.findViewById(R.id.label)).setText(pair.first);
            ((TextView) row.findViewById(R.id.value)).setText(pair.second);
            list.addView(row);
        }
    }

    /**
     * Hides the row of a disabled side. For an enabled side, the template's {attachType}, {price}
     * and {amount} placeholders are filled in bold with the side name, the order's display price
     * and the builder's override text. The template chosen depends on isOverridden.
     */
    private void bindAttachRow(int rootId, AttachedOrderBuilder builder) {
        View row = findViewById(rootId);
        boolean enabled = builder.isEnabled();
        ViewUtils.setVisible(row, enabled);
        if (enabled) {
            boolean isProfitTaker = builder.isProfitTaker();
            String originPrice = builder.getOrder().getDisplayPrice();
            String price = builder.getOverridePrice();
            Spanned description = Html.fromHtml(ResourceStrings.getString(
                    builder.isOverridden() ? R.string.ATTACH_PROFIT_DESCRIPTION : R.string.ATTACH_LOSS_DESCRIPTION)
                    .replace("{attachType}", "<b>" + ResourceStrings.getString(isProfitTaker
                            ? R.string.PROFIT_TAKER
                            : R.string.STOP_LOSS) + "</b>")
                    .replace("{price}", "<b>" + originPrice + "</b>")
                    .replace("{amount}", "<b>" + price + "</b>"));
            ((TextView) row.findViewById(R.id.description)).setText(description);
            ImageView icon = row.findViewById(R.id.icon);
            // With the inverted-direction setting, the two icons swap and are turned 180 degrees.
            if (PersistentSettings.instance.isInvertedDirection()) {
                icon.setImageResource(isProfitTaker ? R.drawable.exit_stop_loss : R.drawable.exit_profit_taker);
                icon.setRotation(180);
            } else {
                icon.setImageResource(isProfitTaker ? R.drawable.exit_profit_taker : R.drawable.exit_stop_loss);
            }
        }
    }

    private void setPeekHeight(View contentView) {
        View view = (View) contentView.getParent();
        BottomSheetBehavior from = BottomSheetBehavior.from(view);
        DisplayMetrics metrics = ViewUtils.getDisplayMetrics(contentView.getContext());
        // Peek height is set to the display's full pixel height.
        from.setPeekHeight(metrics.heightPixels);
    }
}

/*
 * Extends the price header row so it also shows the order's contract description, splitting it
 * over two text views when it is long.
 */
package atws.activity.orders;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import utils.AppLog;

import app.control.OrderRecord;
import contract.ContractInfo2;

import atws.app.R;
import atws.shared.activity.order.PriceHeader;

import kotlin.text.StringsKt;

public final class PostTradeExperienceRowView extends PriceHeader {
    private final TextView symbolView;
    private final TextView detailsView;

    public PostTradeExperienceRowView(Activity activity, View root, View.OnClickListener clickListener, boolean landscape, OrderRecord order) {
        super(activity, root, clickListener, landscape, order);
        View symbol = root.findViewById(R.id.symbol);
        symbolView = (TextView) symbol;
        View details = root.findViewById(R.id.details);
        detailsView = (TextView) details;
    }

    @Override
    public void showQuote(OrderRecord order) {
        // The base quote display runs first, then the description views are filled.
        super.showQuote(order);
        String desc = ContractInfo2.describe(order);
        CharSequence split = desc;
        // Splits only when the description is non-empty, contains a space and is longer than 15
        // characters. The part before the first space goes to the symbol view and the rest to the
        // details view, which is then shown. For example "ABCD 20 CALL SPREAD" (19 characters)
        // becomes "ABCD" and "20 CALL SPREAD", while "ABCD STK" stays whole in the symbol view
        // with details hidden.
        if (AppLog.isNotEmptyText(split)) {
            if (StringsKt.contains(split, (CharSequence) " ", false)) {
                if (desc.length() > 15) {
                    int spaceIndex = StringsKt.indexOf(desc, " ", 0, false);
                    symbolView.setText(desc.subSequence(0, spaceIndex));
                    detailsView.setText(desc.subSequence(spaceIndex + 1, desc.length()));
                    detailsView.setVisibility(View.VISIBLE);
                    return;
                }
            }
        }
        symbolView.setText(split);
        detailsView.setVisibility(View.GONE);
    }
}

/*
 * Screen for changing the price of an existing book trader order. ModifyOrderLogic reads the order
 * from the intent and drives the view. ModifyOrderController, reused if already registered, holds
 * the order key and new price. The toolbar and status bar are tinted blue for a buy side and red
 * otherwise. Transmission goes through the base class lock, so transmit runs once until the order
 * is ready.
 */
package atws.activity.booktrader;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import atws.app.R;
import atws.app.SubscriptionKeys;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.booktrader.ModifyOrderLogic;
import atws.shared.activity.booktrader.ModifyOrderView;
import atws.shared.util.ViewUtils;

public class BookTraderModifyOrderActivity extends BaseBookTraderActivity<ModifyOrderController> implements ModifyOrderView {
    private ModifyOrderLogic m_logic;
    private ModifyOrderController m_subscription;
    private int m_bgColor;
    private int m_statusBarColor;

    @Override
    public BaseSubscription.SubscriptionKey createSubscriptionKey() {
        return SubscriptionKeys.BOOK_TRADER_MODIFY_ORDER;
    }

    @Override
    protected BaseSubscription<?> getSubscription() {
        return m_subscription;
    }

    /**
     * The order type argument is not used; ModifyOrderLogic.transmit takes none.
     */
    @Override
    public void transmitImpl(int orderType) {
        m_logic.transmit();
    }

    @Override
    public int statusBarColor() {
        return m_statusBarColor;
    }

    @Override
    protected boolean isTransparent() {
        return true;
    }

    @Override
    protected boolean supportsTheming() {
        return true;
    }

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        setContentView(R.layout.booktrader_modify_order);

        getTwsToolbar().getNavigationView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BookTraderModifyOrderActivity.this.onBackPressed();
            }
        });

        m_logic = new ModifyOrderLogic(this, getWindow().getDecorView(), getIntent());

        // m_logic must exist before this point because a new controller is built from its order
        // key.
        m_subscription = (ModifyOrderController) locateSubscription();
        if (null == m_subscription) {
            m_subscription = new ModifyOrderController(m_logic.getOrderKey(), createSubscriptionKey());
        }

        // Side 'B' picks the buy colors; any other side char gets the red ones, both for the light
        // background and the darker status bar.
        m_bgColor = ViewUtils.getAttrColor(this, (m_logic.getSide() == 'B') ? R.attr.buy_blue_10 : R.attr.common_red_10);
        m_statusBarColor = ViewUtils.getAttrColor(this, (m_logic.getSide() == 'B') ? R.attr.buy_blue_60 : R.attr.common_red_60);
        getTwsToolbar().setBackgroundColor(m_bgColor);
        tintStatusBar(m_statusBarColor, false);

        m_logic.bindSubscription(m_subscription);
    }

    @Override
    protected void onSaveInstanceStateGuarded(Bundle outState) {
        m_logic.saveState(outState);
    }

    /**
     * Ids that ModifyOrderLogic does not handle come back null and fall back to the base
     * activity's dialogs.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = m_logic.createDialog(id);
        return dialog != null ? dialog : super.onCreateDialog(id);
    }

    @Override
     public View contentView() {
        return getWindow().getDecorView();
    }

    @Override
    protected int customTitleLayoutId() {
        return R.layout.window_title_default_back;
    }
}

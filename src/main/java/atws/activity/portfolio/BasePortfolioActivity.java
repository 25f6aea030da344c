package atws.activity.portfolio;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import java.util.List;

import app.control.Control;
import app.ui.base.AbstractDataItem;
import atws.activity.closeallpositions.CloseAllPositionsActivity;
import atws.activity.base.TradeLaunchpadActivity;
import atws.shared.activity.extras.ActivityExtras;
import atws.shared.app.AppHolder;
import model.ActivityModel;
import positions.PositionTradeInfo;
import search.result.SearchResultItem;
import utils.AppLog;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.config.ConfigItem;
import atws.shared.persistent.PersistentSettings;
import atws.shared.resources.ResourceStrings;
import atws.shared.ui.component.AccountChoicerView;
import atws.shared.ui.component.AccountChooserAdapter;
import atws.shared.ui.table.FixedColumnTableLayoutManager;
import atws.shared.ui.table.OneWayScrollPaceableRecyclerView;
import atws.shared.ui.table.TableAdapterBase;
import atws.shared.util.ActivityRequestCodes;

/**
 * A screen that shows the positions table: the table's recycler view and its viewport, the account
 * chooser above it, and the position filters of its page menu.
 */
public abstract class BasePortfolioActivity<T extends BaseSubscription<?>> extends TradeLaunchpadActivity<T> {
    private static final String VIEWPORT_KEY = "atws.portfolio.viewport";

    protected AccountChooserAdapter m_accountChooser;
    private int m_restoredViewport = -1;

    protected abstract TableAdapterBase adapter();

    /**
     * Completes the table of positions once the subclass has inflated its layout and set its
     * adapter: the list gets its fixed-column layout manager if it has none yet.
     */
    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        initRecyclerView();
    }

    /** The account chooser loads the user's accounts while the screen shows. */
    @Override
    protected void onResumeGuarded() {
        super.onResumeGuarded();
        if (m_accountChooser != null) {
            m_accountChooser.resume();
        }
    }

    @Override
    protected void onPause() {
        if (m_accountChooser != null) {
            m_accountChooser.pause();
        }
        super.onPause();
    }

    /** The account chooser above the table (made once); its choice view. */
    protected AccountChoicerView setAccountChooser() {
        if (m_accountChooser == null) {
            m_accountChooser = AccountChooserAdapter.create(this, true, true);
            m_accountChooser.attach((ViewGroup) findViewById(R.id.account_selector_container));
        }
        return m_accountChooser.getChoicerView();
    }

    /**
     * A tap on a position opens the contract details of its contract; a row without one (the base currency's cash) opens nothing.
     */
    protected void onPositionItemClick(int position, AbstractDataItem item, PositionTradeInfo tradeInfo) {
        final ActivityModel model = item != null ? item.getDataRecord() : null;
        if (model == null || model.getConid() == 0 && !model.isCombo()) {
            AppLog.warning("BasePortfolioActivity: position " + position + " has no contract to open");
            return;
        }
        final Intent intent = new Intent(this, AppHolder.instance().contractDetailsActivity());
        SearchResultItem contract = new SearchResultItem(model);
        if (tradeInfo != null) {
            // contract details start from the contract's symbol and type, which the position knows
            contract.setNames(tradeInfo.getSymbol(), tradeInfo.getSymbol(), tradeInfo.getDescription(), null,
                    tradeInfo.getContractType() != null ? tradeInfo.getContractType().getKey() : null);
        }
        intent.putExtra("atws.contractdetails.data", new ActivityExtras(contract));
        startActivity(intent);
    }

    protected abstract int listId();

    public OneWayScrollPaceableRecyclerView getRecyclerView() {
        return (OneWayScrollPaceableRecyclerView) findViewById(listId());
    }

    /** The columns chosen in the column chooser: the table's rows are made anew for them. */
    @Override
    protected void onActivityResultGuarded(int requestCode, int resultCode, Intent intent) {
        OneWayScrollPaceableRecyclerView list = getRecyclerView();
        if (resultCode == RESULT_OK && requestCode == ActivityRequestCodes.EDIT_COLUMNS && list != null) {
            ((FixedColumnTableLayoutManager) list.getLayoutManager()).requestRelayout(true);
            list.setAdapter(list.getAdapter());
        }
        super.onActivityResultGuarded(requestCode, resultCode, intent);
    }

    protected void initRecyclerView() {
        OneWayScrollPaceableRecyclerView list = getRecyclerView();
        if (list != null && list.getLayoutManager() == null) {
            FixedColumnTableLayoutManager manager = new FixedColumnTableLayoutManager(this, 0);
            // the rows scroll sideways as far as the widest one reaches
            manager.setPinnedScrollEnabled(true);
            list.setLayoutManager(manager);
        }
    }

    /**
     * After a re-creation the table scrolls back to the row that was first in view.
     */
    protected void initViewPortRestoreLogic(Bundle savedInstanceState) {
        m_restoredViewport = savedInstanceState == null ? -1 : savedInstanceState.getInt(VIEWPORT_KEY, -1);
        final OneWayScrollPaceableRecyclerView list = getRecyclerView();
        if (m_restoredViewport > 0 && list != null) {
            list.post(() -> list.scrollToRow(m_restoredViewport));
        }
    }

    @Override
    protected void onSaveInstanceStateGuarded(Bundle outState) {
        super.onSaveInstanceStateGuarded(outState);
        OneWayScrollPaceableRecyclerView list = getRecyclerView();
        if (list != null && list.getLayoutManager() instanceof FixedColumnTableLayoutManager) {
            outState.putInt(VIEWPORT_KEY, ((FixedColumnTableLayoutManager) list.getLayoutManager()).getFirstVisibleRow());
        }
    }

    protected void onViewportPositionChanged(int firstVisibleRowIndex) {
    }

    @Override
    protected boolean enableTradeLaunchpad() {
        return true;
    }

    private void addToggle(List<ConfigItem<? extends Object>> list, int title, final String key, boolean def, final Runnable onChange, String id) {
        list.add(new ConfigItem<Boolean>(ResourceStrings.getString(title), ConfigItem.Kind.CHECK_BOX_DISMISS, () -> {
            PersistentSettings.instance.putBoolean(key, !PersistentSettings.instance.getBoolean(key, def));
            if (onChange != null) {
                onChange.run();
            }
        }, PersistentSettings.instance.getBoolean(key, def), id));
    }

    /** "Close All Positions", where the server allows it: the close-all screen for the account's positions. */
    protected void setupCloseAllPositionsConfigItem(List<ConfigItem<? extends Object>> list) {
        if (Control.getInstance().getReadOnlyState().isAllowCloseAll()) {
            list.add(new ConfigItem<Object>(ResourceStrings.getString(R.string.CLOSE_ALL_POSITIONS), ConfigItem.Kind.ACTION,
                    () -> startActivity(new Intent(this, CloseAllPositionsActivity.class)), null, "CloseAllPositions"));
        }
    }

    protected void setupComboPositionsConfigItem(List<ConfigItem<? extends Object>> list, Runnable onChange) {
        addToggle(list, R.string.SHOW_COMBO_POSITIONS, "PORTFOLIO_SHOW_COMBOS", true, onChange, "ShowComboPositions");
    }

    protected void setupCashRowsConfigItem(List<ConfigItem<? extends Object>> list, Runnable onChange) {
        addToggle(list, R.string.SHOW_CASH_ROWS, "PORTFOLIO_SHOW_CASH", true, onChange, "ShowCashRows");
    }

    protected void setupShowZeroPositionConfigItem(List<ConfigItem<? extends Object>> list, Runnable onChange) {
        addToggle(list, R.string.SHOW_ZERO_POSITIONS, "PORTFOLIO_SHOW_ZERO", false, onChange, "ShowZeroPositions");
    }

    /** "Position Values in Base Currency": the setting's introduction, whose button opens the setting in the configuration. */
    protected void setupShowPositionValuesInBaseCurrency(List<ConfigItem<? extends Object>> list, final PortfolioSubscription subscription) {
        list.add(new ConfigItem<Object>(ResourceStrings.getString(R.string.POSITION_VALUES_IN_BASE_CURRENCY), ConfigItem.Kind.ACTION,
                () -> IntroBottomSheetDialog.create(IntroBottomSheetDialog.BASE_CURRENCY).show(getSupportFragmentManager(), "intro"), null, "ValuesInBaseCurrency"));
    }
}

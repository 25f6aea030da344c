/*
 * Binds a book-trader order's quantity, target offset, stop offset, stop-limit offset and stop
 * type to spinner editors and writes them back into the model's primary row. initViews fills each
 * editor from the primary row through logic, so a model must already be reachable when it runs.
 * refreshView later copies the current selections, the simpleMode and mirrored flags and the
 * summary price back into the model. A two-tab strip toggles the inherited simpleMode flag. The
 * offset and stop-type rows are visible only in that mode, and the stop-limit row also needs
 * isSell() to hold.
 */
package atws.activity.booktrader;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import atws.app.R;
import atws.shared.activity.booktrader.BookTraderHost;
import atws.shared.activity.booktrader.BookTraderModel;
import atws.shared.activity.booktrader.BookTraderOrderParams;
import atws.shared.activity.booktrader.BookTraderStopType;
import atws.shared.activity.booktrader.OrderEntryBase;
import atws.shared.ui.editor.OffsetEditorAdapter;
import atws.shared.ui.editor.QuantityEditorAdapter;
import atws.shared.ui.editor.TwsSpinnerEditor;

import com.google.android.material.tabs.TabLayout;

import app.control.OffsetValue;
import app.control.PriceFormatter;

public class BookTraderParamsPanel extends OrderEntryBase {

    private TabLayout tabLayout;
    private TwsSpinnerEditor<QuantityEditorAdapter> quantityEditor;
    /**
     * These rows are kept so their visibility can follow the mode; they are set to INVISIBLE
     * rather than GONE, so they keep their space in the layout.
     */
    private View targetOffsetRow;
    private View stopOffsetRow;
    private View stopTypeRow;
    private View stopLimitOffsetRow;
    private TwsSpinnerEditor<OffsetEditorAdapter> targetOffsetEditor;
    private TwsSpinnerEditor<OffsetEditorAdapter> stopOffsetEditor;
    private TwsSpinnerEditor<OffsetEditorAdapter> stopLimitOffsetEditor;
    private Spinner stopTypeSpinner;

    public BookTraderParamsPanel(BookTraderHost host, Intent intent) {
        super(host, intent);
    }

    private void refreshAccountChooser() {
        // Both tabs are added before the listener is registered, so the selection made while
        // adding them does not reach onTabSelected and does not toggle the mode.
        tabLayout.addTab(tabLayout.newTab().setText(R.string.SIMPLE), !simpleMode);
        tabLayout.addTab(tabLayout.newTab().setText(R.string.COMPLEX), simpleMode);
        // Only the onTabSelected callback reacts, and it flips simpleMode rather than reading which tab was
        // picked, so every call toggles the mode.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                setupScrollPanel();
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }
        });
    }

    /**
     * The raw value is run through the contract's offset table to get the value handed to the
     * adapter. The row is then selected by matching pf's formatted text of the raw value, so
     * editor and adapter must agree on that text form.
     */
    private TwsSpinnerEditor<OffsetEditorAdapter> createOffsetEditor(int editorId, PriceFormatter pf, double val) {
        OffsetValue ofv = logic.getContract().getOffsetTable().toOffset(val);
        OffsetEditorAdapter offsetAdapter = new OffsetEditorAdapter(parentActivity.getActivity(), pf, ofv.getValue());
        TwsSpinnerEditor<OffsetEditorAdapter> editor = (TwsSpinnerEditor<OffsetEditorAdapter>) findView(editorId);
        editor.setAdapter(offsetAdapter);
        editor.setSelection(pf.format(val).toString());
        return editor;
    }

    @Override
    protected void initViews() {
        // One listener is shared by every spinner editor, so any change of quantity or offset
        // flags the order as changed by the user.
        TwsSpinnerEditor.OnItemSelectedListener listener = new TwsSpinnerEditor.OnItemSelectedListener() {
            @Override
            public void onItemSelected(TwsSpinnerEditor editor, int pos) {
                parentActivity.changedByUser(true);
            }
        };

        Integer availableInvestment = logic.getContract().availableInvestment();
        QuantityEditorAdapter qtyAdapter = new QuantityEditorAdapter(parentActivity.getActivity(), true, availableInvestment);
        quantityEditor = (TwsSpinnerEditor<QuantityEditorAdapter>) findView(R.id.quantityEditor);
        quantityEditor.setAdapter(qtyAdapter);
        // The quantity is selected by its text as an integer, so a quantity of 100 is looked up as
        // "100".
        quantityEditor.setSelection(String.valueOf(logic.getPrimaryRow().quantity()));
        quantityEditor.setOnItemSelectedListener(listener);

        // The formatter returned by buildOrderParams is reused for all three offset editors, so
        // they format offsets alike.
        PriceFormatter pf = buildOrderParams();
        targetOffsetEditor = createOffsetEditor(R.id.targetOffsetEditor, pf, logic.getPrimaryRow().targetOffset());
        targetOffsetEditor.setOnItemSelectedListener(listener);
        targetOffsetRow = findView(R.id.booktrader_target_offset_row);

        stopOffsetEditor = createOffsetEditor(R.id.stopOffsetEditor, pf, logic.getPrimaryRow().stopOffset());
        stopOffsetEditor.setOnItemSelectedListener(listener);
        stopOffsetRow = findView(R.id.booktrader_stop_off_row_RENAME);

        stopLimitOffsetEditor = createOffsetEditor(R.id.stopLimitOffsetEditor, pf, logic.getPrimaryRow().stopLimitOffset());
        stopLimitOffsetEditor.setOnItemSelectedListener(listener);
        stopLimitOffsetRow = findView(R.id.booktrader_stop_limit_offset_row);

        stopTypeSpinner = (Spinner) findView(R.id.stopTypeSpinner);
        setupSpinner(stopTypeSpinner);
        // A new stop type re-evaluates the stop-limit row and flags a user change.
        stopTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent,
                                       View view, int pos, long id) {
                setupTradeButtons();
                parentActivity.changedByUser(true);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // This runs once directly so the stop-limit row starts with the right visibility before
        // any selection event. It needs stopLimitOffsetRow, which is looked up above.
        setupTradeButtons();
        stopTypeRow = findView(R.id.booktrader_stop_type_row);
    }

    @Override
    protected void setupListeners() {
        // Applies the mode's row visibility: target, stop and stop-type rows show only in simple
        // mode, and the stop-limit row also needs a sell side. It reads the row fields, so it must
        // not run before initViews.
        int visibility = simpleMode ? View.VISIBLE : View.INVISIBLE;
        targetOffsetRow.setVisibility(visibility);
        stopOffsetRow.setVisibility(visibility);
        stopTypeRow.setVisibility(visibility);
        stopLimitOffsetRow.setVisibility((simpleMode && isSell()) ? View.VISIBLE : View.INVISIBLE);
    }

    private void setupTradeButtons() {
        // Recomputes only the stop-limit row, using the same rule as setupListeners. It is used
        // where only the stop-type choice changed.
        int visibility = simpleMode && isSell() ? View.VISIBLE : View.INVISIBLE;
        stopLimitOffsetRow.setVisibility(visibility);
    }

    private void setupScrollPanel() {
        // Runs on each tab selection: flips the mode, then reapplies row visibility and button
        // state, and marks the order as changed.
        this.simpleMode = !simpleMode;
        setupListeners();
        updateButtonVisibility();
        parentActivity.changedByUser(true);
    }

    @Override
    public void attachLogic(BookTraderModel logic) {
        super.attachLogic(logic);
        // The tab strip is looked up in the host activity, not among this panel's own views.
        tabLayout = (TabLayout) parentActivity.findViewById(R.id.tabs);
        refreshAccountChooser();
        updateWatermark();
    }

    @Override
    public BookTraderStopType getOrderType() {
        // The cast relies on the spinner's items being BookTraderStopType values.
        return (BookTraderStopType) stopTypeSpinner.getSelectedItem();
    }

    @Override
    public void refreshView() {
        // Copies every editor's current selection into the primary row, unboxing quantity as
        // Integer and offsets as Double. The stop type is stored as its order type's code,
        // followed by the mode and mirrored flags. The summary's value becomes the price.
        BookTraderOrderParams p = logic.getPrimaryRow();
        p.setQuantity((Integer) quantityEditor.getSelection());
        p.setTargetOffset((Double) targetOffsetEditor.getSelection());
        p.setStopOffset((Double) stopOffsetEditor.getSelection());
        p.setStopType(getOrderType().orderType().getCode());
        p.setStopLimitOffset((Double) stopLimitOffsetEditor.getSelection());
        p.setSimpleMode(simpleMode);
        p.setMirrored(isMirrored());
        logic.setPrice(summary.value());
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.support_simple_spinner_dropdown_item;
    }
}

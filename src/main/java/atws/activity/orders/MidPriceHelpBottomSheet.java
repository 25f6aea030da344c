/*
 * Shows the mid-price help as a bottom sheet dialog: help text with a link whose URL is fetched
 * through the hosting order edit screen, and an example image chosen by theme. Only for new
 * orders, and only when presets are allowed, it adds a price cap editor made of a cap spinner, an
 * offset editor and an offset type spinner. The editors are filled from the host subscription's
 * order details model, and values kept in saved state take precedence over the model's defaults.
 * The apply buttons build an OrderUpdate from the current selections and hand it to the model and
 * the host. Back hides the sheet, and cancel asks before discarding selections that differ from
 * the stored price cap data.
 */
package atws.activity.orders;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.Selection;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.FragmentActivity;

import utils.HttpTransport;
import utils.AppLog;

import atws.app.R;
import atws.shared.activity.order.OrderDetailsModel;
import atws.shared.activity.order.OrderUpdate;
import atws.shared.resources.ResourceStrings;
import atws.shared.ui.component.LinkTextView;
import atws.shared.ui.editor.DecimalSpinnerAdapter;
import atws.shared.ui.editor.SpinnerEditorAdapter;
import atws.shared.ui.editor.TwsSpinnerEditor;
import atws.shared.ui.tooltip.TooltipFactory;
import atws.shared.ui.tooltip.TooltipType;
import atws.shared.util.LinksUtils;
import atws.shared.util.ViewUtils;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.List;

import app.control.Control;
import control.OrderSide;

public class MidPriceHelpBottomSheet extends AppCompatDialogFragment {

    //
    // Bottom sheet with the mid price help text. For new orders it also lets the user set the price cap preset.
    //

    private static final String NONE = "NONE";
    private android.view.View m_content;
    private androidx.appcompat.app.AlertDialog m_alert;
    private com.google.android.material.bottomsheet.BottomSheetBehavior<FrameLayout> m_behavior;
    private Spinner m_priceCapSpinner;
    private atws.shared.ui.editor.TwsSpinnerEditor m_offsetEditor;
    private android.widget.Spinner m_offsetTypeSpinner;
    private android.widget.Button m_skipBtn;
    /**
     * Order details model taken from the host subscription; once set, it is kept even when a later
     * lookup returns null.
     */
    private OrderDetailsModel m_priceCapPreset;
    /**
     * The three defaults come from saved state; null means the preset's own default is used when
     * the editors are filled.
     */
    private String m_defaultPriceCap = null;
    private Double m_defaultOffset = null;
    private String m_defaultOffsetType = null;
    private OrderSide m_orderSide;
    private android.view.View m_presetsContainer;
    private android.view.View m_applyBtn;
    private android.widget.TextView m_priceCapText;
    /**
     * Delayed-data flag from the host; while true the apply button is dimmed and shows a tooltip
     * instead of applying.
     */
    private boolean m_delayedData;
    private ImageView m_orderExampleImage;
    private LinkTextView m_helpText;
    private FrameLayout m_presetsContainerOuter;

    @Override
    public int getTheme() {
        return atws.shared.util.ViewUtils.isDarkTheme() ?
                R.style.MidPriceDialogDark : R.style.MidPriceDialog;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Runs before inflation, so the setPresetFromSubscription call inside restoreData only
        // loads the model and the delayed flag; each editor init returns early because its view is
        // still null.
        restoreData(savedInstanceState);
        m_content = inflater.inflate(R.layout.mid_price_help, null);
        boolean isNewOrder = false;
        final Bundle arguments = getArguments();
        if (arguments != null) {
            // The order side read here picks the buy or sell wording for the cap and offset texts
            // below.
            m_orderSide = OrderSide.fromCode(arguments.getChar("atws.act.contractdetails.orderSide"));
            isNewOrder = arguments.getBoolean("atws.activity.order.midprice.is.new.order", false);
        }
        m_helpText = m_content.findViewById(R.id.help_text);
        Spanned spanned1 = Html.fromHtml(ResourceStrings.getString(R.string.ZERO_SPREAD_HELP_TEXT_WITH_NO_LINK));
        m_helpText.setText(spanned1);
        m_helpText.stripUnderLines();
        Spanned spanned2 = ViewUtils.fromHtmlLink(ResourceStrings.getString(R.string.ZERO_SPREAD_HELP_LINK));
        // The text is set twice: first the plain help, so its underlines can be stripped, then
        // that help joined with the separately built link span.
        m_helpText.setText(TextUtils.concat(spanned1, " ", spanned2));
        m_helpText.linkClickCallback(new Runnable() {
            @Override
            public void run() {
                FragmentActivity activity = getActivity();
                if (activity instanceof OrderEditActivity) {
                    ((OrderEditActivity) activity).getSubscription().requestLink("mid_price_more", LinksUtils.getHelpUrl(), new LinksUtils.UrlFetchCallback() {
                        @Override
                        public void onResult(String data) {
                            ViewUtils.openUrl((String) data);
                        }
                    });
                }
            }
        }, true);
        m_orderExampleImage = m_content.findViewById(R.id.order_example_image);
        m_orderExampleImage.setImageResource(ViewUtils.useLightImages() ? R.drawable.midprice_help_light : R.drawable.midprice_help_dark);
        m_presetsContainer = m_content.findViewById(R.id.mid_price_preset_container);
        m_presetsContainerOuter = m_content.findViewById(R.id.mid_price_preset_container_outer);
        // Returning here leaves the editor fields null, so isPresetEnabled stays false, and
        // saving, applying, the discard check and state saving all skip the preset.
        if (!Control.getInstance().getReadOnlyState().isAllowOrderPresets() || !isNewOrder) {
            m_presetsContainer.setVisibility(View.GONE);
            return m_content;
        }
        // The preset block is shown only once a model is available; setPresetFromSubscription
        // toggles this again later.
        ViewUtils.setVisible(m_presetsContainer, m_priceCapPreset != null);
        m_priceCapText = m_content.findViewById(R.id.price_cap_text);
        m_priceCapText.setText(m_orderSide.isBuy() ? R.string.SET_THE_PRICE_CAP_TEXT_BUY_2 : R.string.SET_THE_PRICE_CAP_TEXT_SELL_2);
        m_priceCapSpinner = m_content.findViewById(R.id.priceCapSpinner);
        initPriceCapEditor(m_priceCapSpinner, m_priceCapPreset, m_defaultPriceCap);
        m_priceCapSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A cap whose label maps to NONE disables both offset controls and clears any text
                // selection in the offset editor; any other cap enables them again.
                if (m_priceCapPreset != null) {
                    final String value = (String) m_priceCapSpinner.getAdapter().getItem(position);
                    final boolean isNone = AppLog.areEqual(m_priceCapPreset.priceCapValue(value), NONE);
                    m_offsetEditor.setEnabled(!isNone);
                    m_offsetTypeSpinner.setEnabled(!isNone);
                    if (!m_offsetEditor.isEnabled()) {
                        Selection.removeSelection(m_offsetEditor.getText());
                    }
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        TextView offsetText = m_content.findViewById(R.id.offset_text);
        offsetText.setText(m_orderSide.isBuy() ? R.string.OFFSET_PLUS : R.string.OFFSET_MINUS);
        m_offsetEditor = m_content.findViewById(R.id.priceCapOffsetEditor);
        initPriceOffsetEditor(m_offsetEditor, m_priceCapPreset, m_defaultOffset);
        m_offsetTypeSpinner = m_content.findViewById(R.id.priceCapOffsetTypeSpinner);
        initPriceOffsetTypeEditor(m_offsetTypeSpinner, m_priceCapPreset, m_defaultOffsetType);
        initSavePresetButtons();
        m_skipBtn = m_content.findViewById(R.id.skip_btn);
        m_skipBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                skipPriceCapSetting();
            }
        });
        // This second call runs with the views in place, so it fills the editors from the model
        // and dims the apply button when data is delayed.
        setPresetFromSubscription();
        return m_content;
    }

    private void restoreData(final Bundle savedInstanceState) {
        setPresetFromSubscription();
        if (savedInstanceState != null) {
            m_defaultPriceCap = savedInstanceState.getString("atws.activity.order.midprice.price.cap");
            // Double.MAX_VALUE marks a missing offset
            final double offset = savedInstanceState.getDouble("atws.activity.order.midprice.offset", Double.MAX_VALUE);
            // Example: with no offset saved, the read returns Double.MAX_VALUE, this becomes null,
            // and the preset's default offset is used.
            m_defaultOffset = offset != Double.MAX_VALUE ? offset : null;
            m_defaultOffsetType = savedInstanceState.getString("atws.activity.order.midprice.offset.type");
        } else {
            // A fresh start clears the defaults left from an earlier use, so the preset values
            // apply.
            m_defaultPriceCap = null;
            m_defaultOffset = null;
            m_defaultOffsetType = null;
        }
    }

    private void setPresetFromSubscription() {
        FragmentActivity parentActivity = getActivity();
        if (parentActivity instanceof OrderEditActivity) {
            OrderEditActivity host = (OrderEditActivity) parentActivity;
            final OrderDetailsModel priceCapPreset = host.getSubscription().getOrderDetails();
            // A null model from the host leaves any model already held in place.
            if (priceCapPreset != null) {
                m_priceCapPreset = priceCapPreset;
            }
            m_delayedData = host.isDataDelayed();
        }
        if (m_presetsContainer != null) {
            ViewUtils.setVisible(m_presetsContainer, m_priceCapPreset != null);
        }
        // Each init call returns early while its view or the model is still null.
        initPriceCapEditor(m_priceCapSpinner, m_priceCapPreset, m_defaultPriceCap);
        initPriceOffsetTypeEditor(m_offsetTypeSpinner, m_priceCapPreset, m_defaultOffsetType);
        initPriceOffsetEditor(m_offsetEditor, m_priceCapPreset, m_defaultOffset);
        if (m_applyBtn != null && m_delayedData) {
            m_applyBtn.setAlpha(0.5f);
        }
    }

    private void initPriceCapEditor(Spinner spinner, OrderDetailsModel preset, String value) {
        if (spinner == null || preset == null) {
            return;
        }
        // A saved value wins; otherwise the preset's default cap is selected.
        if (value == null) {
            value = preset.defaultPriceCap();
        }
        final List<HttpTransport> list = preset.priceCapOptions();
        final String[] data = new String[list.size()];
        int currentValuePosition = -1;
        int none = 0;
        for (int i = 0; i < list.size(); i++) {
            final HttpTransport item = list.get(i);
            data[i] = item.label();
            // If several options match, the last matching position is kept.
            if (AppLog.areEqual(value, item.value())) {
                currentValuePosition = i;
            }
            if (NONE.equals(item.value())) {
                none = i;
            }
        }
        spinner.setAdapter(new ArrayAdapter<>(getActivity(), R.layout.support_simple_spinner_dropdown_item, data));
        // Example: options with values A, NONE and B and a wanted value X that matches none select
        // position 1, the NONE entry; with no NONE entry, position 0 is used.
        spinner.setSelection(currentValuePosition > -1 ? currentValuePosition : none);
    }

    private void initPriceOffsetTypeEditor(Spinner editor, OrderDetailsModel preset, String value) {
        if (editor == null || preset ==  null) {
            return;
        }
        if (value == null) {
            value = preset.defaultOffsetType();
        }
        final List<HttpTransport> list = preset.offsetTypeOptions();
        final String[] data = new String[list.size()];
        // Starts at 0, so the first option is selected when no value matches.
        int currentValuePosition = 0;
        for (int i = 0; i < list.size(); i++) {
            final HttpTransport item = list.get(i);
            data[i] = item.label();
            if (AppLog.areEqual(value, item.value())) {
                currentValuePosition = i;
            }
        }
        editor.setAdapter(new ArrayAdapter<>(getActivity(), R.layout.support_simple_spinner_dropdown_item, data));
        editor.setSelection(currentValuePosition);
    }

    private void initPriceOffsetEditor(TwsSpinnerEditor<SpinnerEditorAdapter> editor, OrderDetailsModel preset, Double value) {
        if (editor == null || preset ==  null) {
            return;
        }
        double offsetValue = 0.0;
        try {
            // A saved offset wins; otherwise the preset's default string is parsed, and a parse
            // failure is logged and leaves 0.0.
            offsetValue = value == null ? Double.parseDouble(preset.defaultOffset()) : value;
        }
        catch (NumberFormatException ex) {
            AppLog.err("Could not parse default price cap offset from presets. Offset value=" + preset.defaultOffset());
        }
        final int max = (int)1.073741823E7;
        // The adapter runs from -max to max - 1 in steps of 0.01 shown with two decimals; the
        // selection is passed as a decimal string, so 0.5 becomes "0.5".
        editor.setAdapter(new DecimalSpinnerAdapter(getActivity(), -max, max - 1, 0.01d, 2));
        editor.setSelection(Double.toString(offsetValue));
    }

    private void initSavePresetButtons() {
        // This button saves through savePriceCapPreset and then always dismisses.
        final Button applyButton = m_content.findViewById(R.id.applySaveButton);
        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                savePriceCapPreset();
                dismiss();
            }
        });
        m_applyBtn = m_content.findViewById(R.id.applyButton);
        m_applyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With delayed data, a preset error tooltip is anchored to the outer preset
                // container and the sheet stays open.
                if (m_delayedData) {
                    TooltipFactory.getInstance()
                            .createTooltip(getContext(), TooltipType.PRESET_ERROR_HELP, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL)
                            .show(m_presetsContainerOuter, v);
                } else {
                    applyPriceCapValue();
                    dismiss();
                }
            }
        });
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = new BottomSheetDialog(getContext(), getTheme()) {
            @Override
            public void onBackPressed() {
                // Back hides the sheet through its behavior instead of dismissing the fragment.
                skipPriceCapSetting();
            }

            @Override
            public void cancel() {
                // Cancel goes through discardDialog, which may ask for confirmation before
                // dismissing.
                discardDialog();
            }
        };
        // True when the discard confirmation was showing at the moment state was saved.
        final boolean showDialog = savedInstanceState != null && savedInstanceState.getBoolean("atws.activity.order.midprice.show_dialog");
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                final BottomSheetDialog d = (BottomSheetDialog) dialog;
                final FrameLayout parent = (FrameLayout) d.findViewById(R.id.design_bottom_sheet);
                m_behavior = BottomSheetBehavior.from(parent);
                // The peek height is five sixths of the screen height, so a 1920 px screen gives
                // 1600.
                m_behavior.setPeekHeight(ViewUtils.screenHeight(getContext()) * 5 / 6);
                // When state was saved with the confirmation showing and no confirmation is
                // showing now, the sheet starts hidden.
                if (showDialog && !dialogIsShown()) {
                    m_behavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                }
            }
        });
        return dialog;
    }

    private void savePriceCapPreset(){
        if (!isPresetEnabled()) {
            return;
        }
        // The update is stored in the model, the host marks the price cap as changed by the user,
        // and the update goes to applyOrderUpdate on the host subscription.
        final OrderUpdate data = createPriceCapData();
        m_priceCapPreset.setPriceCapData(data);
        FragmentActivity activity = getActivity();
        if (activity instanceof OrderEditActivity) {
            OrderEditActivity host = (OrderEditActivity) activity;
            host.markPriceCapAsChangedByUser();
            host.getSubscription().applyOrderUpdate(data);
        }
    }

    private void applyPriceCapValue() {
        if (!isPresetEnabled()) {
            return;
        }
        final OrderUpdate data = createPriceCapData();
        m_priceCapPreset.setPriceCapData(data);
        FragmentActivity activity = getActivity();
        if (activity instanceof OrderEditActivity) {
            OrderEditActivity host = (OrderEditActivity) activity;
            host.markPriceCapAsChangedByUser();
            // Same storing and marking as savePriceCapPreset, but the update is passed to
            // removeOrderUpdate on the subscription.
            host.getSubscription().removeOrderUpdate(data);
        }
    }

    private void skipPriceCapSetting(){
        // m_behavior is set in the show listener, so this runs only after the dialog has been
        // shown.
        m_behavior.setState(BottomSheetBehavior.STATE_HIDDEN);
    }

    private void discardDialog(){
        // Changes are found by comparing a freshly built OrderUpdate with the model's stored one
        // using equals; without presets, the sheet is dismissed at once.
        if (isPresetEnabled() && !createPriceCapData().equals(m_priceCapPreset.priceCapData())) {
            final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
            alertDialogBuilder.setMessage(R.string.ARE_YOU_SURE_TO_DISCARD_CHANGES)
                    .setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            MidPriceHelpBottomSheet.this.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.NO, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Declining the discard brings a hidden sheet back to collapsed, so
                            // the editors are visible again.
                            if (m_behavior.getState() == BottomSheetBehavior.STATE_HIDDEN) {
                                m_behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                            }
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Cancelling the confirmation restores the sheet the same way as
                            // answering no.
                            if (m_behavior.getState() == BottomSheetBehavior.STATE_HIDDEN) {
                                m_behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                            }
                        }
                    });
            m_alert = alertDialogBuilder.create();
            m_alert.show();
        } else {
            // Dismisses even if the fragment's state has already been saved.
            dismissAllowingStateLoss();
        }
    }

    private OrderUpdate createPriceCapData() {
        // The spinners hold labels; the model maps each selected label back to its value.
        final String priceCap = m_priceCapPreset.priceCapValue((String)m_priceCapSpinner.getSelectedItem());
        Double offsetValue = (Double)m_offsetEditor.getSelection();
        // The offset is null when the editor has no selection.
        final String offset =  offsetValue != null ? Double.toString(offsetValue) : null;
        final String offsetType =  m_priceCapPreset.offsetTypeValue((String)m_offsetTypeSpinner.getSelectedItem());
        return new OrderUpdate(priceCap, offset, offsetType);
    }

    private boolean dialogIsShown() {
        // Only the discard confirmation is tracked as the shown dialog.
        return m_alert != null && m_alert.isShowing();
    }

    private boolean isPresetEnabled() {
        // All four are present only for a new order with presets allowed and a model loaded.
        return m_priceCapSpinner != null && m_offsetEditor != null && m_offsetTypeSpinner != null && m_priceCapPreset != null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (isPresetEnabled()) {
            // These keys match the ones restoreData reads; a null offset is left out and read back
            // as missing.
            outState.putString("atws.activity.order.midprice.price.cap", m_priceCapPreset.priceCapValue((String) m_priceCapSpinner.getSelectedItem()));
            final Double offset = (Double) m_offsetEditor.getSelection();
            if (offset != null) {
                outState.putDouble("atws.activity.order.midprice.offset", offset);
            }
            outState.putString("atws.activity.order.midprice.offset.type", m_priceCapPreset.offsetTypeValue((String) m_offsetTypeSpinner.getSelectedItem()));
        }
        // Always stored, so onCreateDialog can choose the sheet's starting state.
        outState.putBoolean("atws.activity.order.midprice.show_dialog", dialogIsShown());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The confirmation is closed together with the fragment.
        if (dialogIsShown()) {
            m_alert.dismiss();
        }
    }
}

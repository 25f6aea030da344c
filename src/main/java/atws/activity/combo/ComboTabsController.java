/*
 * Drives the tab strip and page swiper of a combo option chain screen and keeps the tab selection,
 * the swiper page and the model's selected expiry in step. populateTabs builds one custom tab view
 * per label and maps each tab's shown text back to its bare label. Selecting a tab looks that text
 * up and asks the host to select the expiry. selectExpiry updates the model, moves the swiper and
 * reselects the matching tab on the UI thread. While the swiper animates, tab changes are rolled
 * back, and the exchange spinner stays disabled until a swipe ends or selectTab enables it again.
 * A destroyed flag suppresses leg-detail requests and the failure dialog.
 */
package atws.activity.combo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import utils.AppLog;
import utils.SplitResult;

import atws.activity.base.BaseDialog;
import atws.app.R;
import atws.shared.activity.combo.ComboCallback;
import atws.shared.activity.combo.ComboChainEntry;
import atws.shared.activity.combo.ComboExpiries;
import atws.shared.activity.combo.ComboHost;
import atws.shared.activity.combo.ComboScreenModel.Action;
import atws.shared.activity.combo.ScreenHost;
import atws.shared.model.RecordUpdateListener;
import atws.shared.ui.SyncEventRelativeLayout;
import atws.shared.ui.component.UiDebugFlags;
import atws.shared.util.ViewUtils;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.control.Control;
import orders.OrderPlacement;
import validation.OrderWarnings;

public class ComboTabsController {

    /**
     * The host supplies the activity, model and views, and it carries out expiry, exchange and
     * settings requests.
     */
    private final ComboHost host;

    protected ComboCallback callback;
    /**
     * Set through setSwiper. Touch handling, tab selection and chain lookups dereference it
     * without a null check, so it must be set before any of them run.
     */
    ComboSwiper swiper;

    /**
     * Decides how dialog 37 reports errors: shown inside the dialog with details when true, or as
     * a long toast of the short message otherwise.
     */
    private boolean showSecondary;

    private Spinner exchangeSpinner;

    /**
     * Keys are the text shown on a tab, either "label" or "label/subheader"; values are the bare
     * label, which is used as the expiry. bindTabLabel fills it and clearTabs empties it.
     */
    private Map<String, String> tabValues = new HashMap<String, String>();

    private TabLayout tabLayout;

    /**
     * Set once by markDestroyed and never cleared.
     */
    private boolean destroyed;

    public ComboTabsController(ComboHost host, int res){
        this.host = host;
        tabLayout = (TabLayout) host.findViewById(res);
    }

    public ComboSwiper getSwiper() {
        return swiper;
    }

    public ScreenHost getModel() {
        return host.getModel();
    }

    ComboExpiries getExpiryList() {
        // Returns null when the host has no model.
        return getModel() == null ? null : getModel().getExpiries();
    }

    public boolean isShowSecondary() {
        return showSecondary;
    }


    public RecordUpdateListener getCallback() {
        return callback;
    }

    protected Activity getActivity() {
        return host.getActivity();
    }

    /**
     * Every swiper page is assumed to be a SyncEventRelativeLayout from which the chain can be
     * recovered.
     */
    public ComboChain getCurrentChain() {
        final View selected = swiper.getCurrentView();

        if (selected == null) {
            AppLog.error("NO views in swiper - returning NULL");
            return null;
        }

        return ComboChain.from((SyncEventRelativeLayout) selected);
    }

    public ArrayList<ComboChain> getAllChains() {
        final ArrayList<ComboChain> result = new ArrayList();

        for (final View element : swiper.getViews()) {
            result.add(ComboChain.from((SyncEventRelativeLayout) element));
        }

        return result;
    }

    public void setShowSecondary(final boolean showSecondary) {
        this.showSecondary = showSecondary;
    }

    public void setCallback(final ComboCallback callback) {
        this.callback = callback;
    }

    public void setSwiper(final ComboSwiper swiper) {
        this.swiper = swiper;
    }


    public boolean onSwiperTouch(final MotionEvent motionEvent) {
        return this.swiper.onTouch(motionEvent);
    }

    public void markDestroyed() {
        this.destroyed = true;
    }

    /**
     * Acts only when the expiry is in the list and the model reports a change. The entry the list
     * then reports as selected has its details reset. Then the swiper jumps to the expiry's index,
     * the model releases that entry's id, and the matching tab is selected.
     */
    public void selectExpiry(final String expiry) {
        final ComboExpiries expiryList = getExpiryList();
        if (expiryList.contains(expiry)) {
            if (getModel().selectExpiry(expiry)) {
                final int index = expiryList.indexOf(expiry);
                final ComboChainEntry selected = expiryList.getSelected();
                if (selected != null && selected.getDetails() != null) {
                    selected.getDetails().reset();
                }
                this.swiper.showPage(index);
                if (selected != null) {
                    getModel().release(selected.getId());
                }
                selectTab(expiryList);
            }
        } else {
            AppLog.debug("expiries not ready yet");
        }
    }

    /**
     * With fewer than two exchanges the spinner is hidden and no adapter or listener is attached.
     * Otherwise each selection is forwarded to host.changeExchange, and its result is only logged.
     */
    public void setupExchangeSpinner(Spinner spin, Context context, SplitResult result) {
        final List<String> exchanges = Arrays.asList(result.getItems());
        this.exchangeSpinner = spin;
        if (exchanges.size() < 2) {
            this.exchangeSpinner.setVisibility(View.GONE);
        } else {

            // Initialize a String Array Adapter.
            final ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter(context, R.layout.combo_exch_select_spinner_item, exchanges);

            // Drop down layout style
            spinnerArrayAdapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);

            // attaching data adapter to spinner
            exchangeSpinner.setAdapter(spinnerArrayAdapter);

            this.exchangeSpinner.setVisibility(View.VISIBLE);
            this.exchangeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                    final String exchange = (String) exchangeSpinner.getSelectedItem();
                    AppLog.log("exchange Changed to " + exchange + "; actuallyChanged=" + host.changeExchange(exchange), true);
                }

                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });

        }

    }


    /**
     * The strikes are copied into a SplitResult because the model request takes that type.
     */
    public void requestLegDetails(ComboChainEntry expiry, final List<String> strikes) {
        if (destroyed) {
            AppLog.warning("Leg details request omitted due to destroyed");
            return;
        }
        final SplitResult list = new SplitResult();
        list.addAll(strikes);
        getModel().requestLegDetails(expiry, list);
    }

    public boolean confirmPlacement(final OrderPlacement orderPlacement, final OrderWarnings orderWarnings, final String message,
                                    final boolean confirmed) {
        return getModel().confirmPlacement(orderPlacement, orderWarnings, message, confirmed);
    }

    public boolean canProceed(final boolean confirmed) {
        return getModel().canProceed(confirmed);
    }

    public void notifyVisibility(final boolean visible) {
        if (this.callback != null) {
            this.callback.onVisibilityChanged(visible);
        }
    }

    /**
     * Id 37 builds a BaseDialog whose error display depends on showSecondary. Id 69 builds a
     * non-cancelable warning from the model's failure message and action. OPEN_SETTINGS offers
     * Close, which finishes the activity, and Settings. Any other action gets OK, which finishes
     * the activity only for CLOSE_SCREEN. Other ids return null.
     */
    public Dialog createDialog(final int id) {
        if (id == 37) {
            return new BaseDialog(getActivity()) {
                @Override
                protected void onError(final String message, final String details, final int code) {
                    if (showSecondary) {
                        this.showError(details, code);
                    } else {
                        Toast.makeText(this.context, message, Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                protected void onMessage(final String message) {
                    Toast.makeText(this.context, message, Toast.LENGTH_LONG).show();
                }
            };
        } else if (id == 69) {
            final Action action = getModel().getFailureAction();
            final AlertDialog.Builder builder = ViewUtils.createDialogBuilder(this.getActivity()).setTitle(R.string.WARNING).setMessage(getModel().getFailureMessage()).setCancelable(false);
            if (Action.OPEN_SETTINGS == action) {
                builder.setNegativeButton(R.string.CLOSE_ACTION, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialogInterface, final int which) {
                        host.getActivity().finish();
                    }
                }).setPositiveButton(R.string.SETTINGS, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialogInterface, final int which) {
                        host.openSettings("TIME_PERIOD");
                    }
                });
            } else {
                builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialogInterface, final int which) {
                        if (Action.CLOSE_SCREEN == action) {
                            host.getActivity().finish();
                        }
                    }
                });
            }
            return builder.create();
        }
        return null;
    }

    /**
     * Dialog 37 gets fresh dialog data from the model each time it is shown. The cast relies on
     * createDialog having built it as a BaseDialog.
     */
    public void prepareDialog(final int id, final Dialog dialog, final Bundle originalOptions) {
        if (id == 37) {
            ((BaseDialog) dialog).setData(getModel().getDialogData());
        }
    }

    /**
     * The destroyed flag is checked both before posting and inside the runnable, because the
     * screen can be destroyed between posting and running.
     */
    public void showFailDialog() {
        if (this.destroyed) {
            AppLog.error("Can't show fail message, activity already destroyed.");
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                if (ComboTabsController.this.destroyed) {
                    AppLog.error("Can't show fail message, activity already destroyed.");
                    return;
                }
                ComboTabsController.this.getActivity().showDialog(69);
            }
        });
    }


    /**
     * Existing tabs and the text map are cleared first. subHeaders and highlights are optional,
     * but when given they are indexed for every label. Secondary text appears only when UPL
     * streaming is supported and the model is a ChartPaintData with secondary values;
     * secondaryValues is then indexed per label too.
     */
    public void populateTabs(final SplitResult labels, final SplitResult subHeaders, final SplitResult highlights, final SplitResult secondaryValues) {
        clearTabs();

        final atws.shared.activity.combo.ScreenHost m = getModel();
        final boolean uplStreamingSupported = Control.getInstance().getReadOnlyState().isUplStreamingSupported();
        final boolean secondaryTextNeeded = uplStreamingSupported && m instanceof ChartPaintData && ((ChartPaintData) m).hasSecondaryValues();

        for (int i = 0; i < labels.size(); i++) {
            final String leftNearTxt = labels.get(i);
            final String rightNearExpTxt = subHeaders != null ? subHeaders.get(i) : null;
            final String tabFlag = highlights != null ? highlights.get(i) : null;

            final TabLayout.Tab tab = tabLayout.newTab();

            // The highlight flag "W" picks the highlighted tab layout; any other value, or none,
            // picks the normal one.
            final View highlightTabView = View.inflate(getActivity(), "W".equals(tabFlag) ? R.layout.option_chain_tab_highlight : R.layout.option_chain_tab_normal, null);

            bindTabLabel(leftNearTxt, rightNearExpTxt, highlightTabView.findViewById(R.id.tab_primary_text));
            tab.setCustomView(highlightTabView);
            if (secondaryTextNeeded) {
                TextView secondaryTextTextView = (TextView) highlightTabView.findViewById(R.id.tab_secondary_text);
                secondaryTextTextView.setText(secondaryValues.get(i));
                highlightTabView.findViewById(R.id.tab_secondary_text).setVisibility(View.VISIBLE);
            } else {
                highlightTabView.findViewById(R.id.tab_secondary_text).setVisibility(View.GONE);
            }

            // A one-shot layout listener. After the first layout it calls select() again on a tab
            // that is still attached (position not -1) and already selected, then removes itself
            // so it never runs twice.
            highlightTabView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (tab.getPosition() != -1) {
                        if (tab.isSelected()) {
                            tab.select();
                        }
                    }
                    highlightTabView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });

            // Tabs are added without selecting them, so building the strip does not trigger expiry
            // selection.
            tabLayout.addTab(tab, false);
        }

        // Each populate replaces the listener. Selection is resolved through the shown text, so
        // two tabs with identical text share one map entry.
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                UiDebugFlags.startTrace();

                final String key = ((TextView) tab.getCustomView().findViewById(R.id.tab_primary_text)).getText().toString();
                final String expiry = tabValues.get(key);


                // While the swiper animates, the user's choice is undone by reselecting the tab
                // for the list's current expiry. Otherwise the spinner is disabled until the swipe
                // ends.
                if (!swiper.isAnimating()) {
                    host.selectExpiry(expiry);
                    AppLog.log("tab Changed to " + key, true);

                    exchangeSpinner.setEnabled(false);
                } else {
                    AppLog.log("tab selected " + key + ", but swiper is in animation", true);
                    selectTab(getExpiryList());
                }
                UiDebugFlags.endTrace("onTabSelected() DONE");
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    /**
     * Called when the swipe animation finishes. It re-enables the exchange spinner and tells the
     * visible chain, if there is one.
     */
    public void onSwipeEnded() {
        exchangeSpinner.setEnabled(true);
        final ComboChain chain = getCurrentChain();
        if (chain != null)
            chain.onSwipeAnimationEnded();
        else
            AppLog.warning("Unable to report swipeAnimationEnded due to missing adaptor");
    }

    public void clearTabs() {
        this.tabLayout.removeAllTabs();
        this.tabValues.clear();
    }

    /**
     * Example: label "X1" with subheader "30" shows "X1/30", and the map stores "X1/30" → "X1".
     * With no subheader, both key and value are "X1".
     */
    private void bindTabLabel(final String leftNearTxt, final String rightNearValue, final View textView) {
        final String text = leftNearTxt + (rightNearValue != null ? "/" + rightNearValue : "");

        tabValues.put(text, leftNearTxt);

        ((TextView) textView).setText(text);
    }

    /**
     * Runs on the UI thread and reads the selected index only when the runnable executes. Calling
     * select() fires onTabSelected. The spinner is re-enabled only when the tab actually changes,
     * and an index at or beyond the tab count is logged and skipped.
     */
    private void selectTab(final atws.shared.activity.combo.ComboExpiries expiries) {
        final Activity activity = this.host.getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    final int selectedIndex = expiries.getSelectedIndex();
                    if (tabLayout.getTabCount() > selectedIndex) {
                        final TabLayout.Tab selectedTab = tabLayout.getTabAt(selectedIndex);
                        if (!selectedTab.isSelected()) {
                            selectedTab.select();
                            exchangeSpinner.setEnabled(true);
                        }
                    } else {
                        AppLog.warning("tabs update ignored: selectedIndex=" + selectedIndex + "; tabCount=" + tabLayout.getTabCount());
                    }
                }
            });
        }
    }

    /**
     * The check lets the position equal the tab count, where getTabAt gives null, and the null
     * check covers that case. Otherwise the swiper is moved back to the page of the selected tab's
     * expiry.
     */
    public void restoreSelection() {
        final int selectedTabPosition = tabLayout.getSelectedTabPosition();
        if (selectedTabPosition >= 0 && tabLayout.getTabCount() >= selectedTabPosition) {
            final TabLayout.Tab tabAt = tabLayout.getTabAt(selectedTabPosition);
            if (tabAt != null) {

                final String key = ((TextView) tabAt.getCustomView().findViewById(R.id.tab_primary_text)).getText().toString();
                final String expiry = tabValues.get(key);
                this.swiper.showPage(this.getExpiryList().indexOf(expiry));
            }
        }
    }

}

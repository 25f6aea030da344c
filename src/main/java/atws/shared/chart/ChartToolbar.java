/*
 * Drives the chart's toolbar: a tab strip of chart keys, a settings button, a trader button and,
 * in converter mode, a title. The constructor wires the views and sets their first visibility from
 * the chart mode. updateTabs and updateTitle post their work to the views' message queues, and
 * both share the traderUnavailable and hintShown flags with the constructor. Picking a tab
 * forwards its key tag to ChartConnectionListener.onMessage, and the tab listener is detached
 * while tabs are changed in code so those changes are not sent back.
 */
package atws.shared.chart;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import java.util.List;

import app.control.Control;
import app.control.OrderRecord;
import atws.shared.R;
import atws.shared.persistent.PersistentSettings;
import atws.shared.ui.tooltip.BaseTooltip;
import atws.shared.ui.tooltip.TooltipFactory;
import atws.shared.ui.tooltip.TooltipType;
import atws.shared.util.ViewUtils;
import utils.AppLog;

public class ChartToolbar {
  private final ViewGroup container;
  private final TabLayout tabLayout;
  private final View toolbarView;
  private final View traderButton;
  private final TextView titleView;
  /**
   * The mode decides which parts appear: the whole toolbar hides in exitStrategy, the title shows
   * only in converter, and the trader button only in chartTrader.
   */
  private final ChartView.ChartMode chartMode;
  private final OrderRecord titleSource;
  /**
   * Read once from the read-only state at construction and not refreshed afterwards.
   */
  private final boolean traderAllowed;
  private TabLayout.OnTabSelectedListener tabSelectedListener;
  /**
   * Set by updateTabs after loading finishes without a title or trader support, and it keeps
   * updateTraderVisibility from showing the button again.
   */
  private boolean traderUnavailable;
  /**
   * When true, the trader tooltip is not shown any more by this toolbar.
   */
  private boolean hintShown;

  ChartToolbar(final ViewGroup container,
               View view,
               final ChartConnectionListener listener,
               final ChartView.ChartMode chartMode,
               final Runnable showTrader,
               OrderRecord titleSource,
               boolean allowTrader) {
    // Tabs built by updateTabs carry their key as the tag, so selecting one sends that key.
    this.tabSelectedListener = new TabLayout.OnTabSelectedListener() {

      @Override
      public void onTabSelected(TabLayout.Tab tab) {
        listener.onMessage(tab.getTag().toString());
      }

      @Override
      public void onTabReselected(TabLayout.Tab tab) {
      }

      @Override
      public void onTabUnselected(TabLayout.Tab tab) {
      }
    };

    final View.OnClickListener showSettingsListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        listener.onOpen();
      }
    };

    this.container = container;
    toolbarView = view.findViewById(R.id.chart_toolbar);
    tabLayout = view.findViewById(R.id.chart_toolbar_tab);
    tabLayout.setOnTabSelectedListener(tabSelectedListener);
    this.chartMode = chartMode;
    this.titleSource = titleSource;

    ViewUtils.setVisible(toolbarView, chartMode != ChartView.ChartMode.exitStrategy);
    View settingsButton = view.findViewById(R.id.chart_toolbar_settings);
    // allowTrader governs only the settings button; the trader button depends on canShowTrader.
    if (allowTrader) {
      settingsButton.setOnClickListener(showSettingsListener);
    } else {
      ViewUtils.setVisible(settingsButton, false);
    }

    traderAllowed = Control.getInstance().getReadOnlyState().isTradingAllowed();
    traderButton = view.findViewById(R.id.chart_trader);
    traderButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showTrader.run();
      }
    });
    // traderUnavailable is still false here, so only canShowTrader decides the first visibility.
    updateTraderVisibility(this.titleSource);

    // A stored hint count below 3 marks the hint as already shown, so the tooltip can appear only
    // when the count is 3 or more, and at most once per toolbar.
    hintShown = PersistentSettings.instance.getHintCount() < 3;

    titleView = view.findViewById(R.id.chart_title);
    boolean showTitle = chartMode == ChartView.ChartMode.converter;
    ViewUtils.setVisible(titleView, showTitle);
    if (showTitle) {
      updateTitle(titleSource);
    }
  }

  private void updateTraderVisibility(OrderRecord orderRecord) {
    boolean show = canShowTrader(orderRecord);
    ViewUtils.setVisible(traderButton, show && !traderUnavailable);
  }

  /**
   * All three conditions must hold: chartTrader mode, trading allowed at construction, and trader
   * support for the record.
   */
  private boolean canShowTrader(OrderRecord orderRecord) {
    return chartMode == ChartView.ChartMode.chartTrader && traderAllowed && ChartTraderModel.isTraderSupported(orderRecord);
  }

  /**
   * Returns the height declared in the tab strip's layout params, not a measured height.
   */
  public int getToolbarHeight() {
    return tabLayout.getLayoutParams().height;
  }

  public void updateTabs(final String title,
                         final boolean isLoading,
                         final List<String> keys,
                         final boolean primary,
                         final String keyToSelect) {
    tabLayout.post(new Runnable() {
      @Override
      public void run() {
        // true when the trader button has just become visible
        boolean visibilityChanged = false;
        if (traderButton != null) {
          // The button is shown only for a non-empty title on a record that passes canShowTrader.
          boolean newTraderVisibility = AppLog.isNotEmpty(title) && canShowTrader(titleSource);
          // While loading, the button is only made unclickable; its visibility and
          // traderUnavailable keep their old values.
          if (isLoading) {
            traderButton.setClickable(false);
          } else {
            traderUnavailable = !newTraderVisibility;
            traderButton.setClickable(true);
            int oldVisibility = traderButton.getVisibility();
            ViewUtils.setVisible(traderButton, newTraderVisibility);
            int newVisibility = traderButton.getVisibility();
            // Becomes true only when the button goes from hidden to shown, not when it is hidden.
            visibilityChanged = newTraderVisibility && (oldVisibility != newVisibility);
          }
          if (newTraderVisibility && !hintShown) {
            Context context = container.getContext();
            BaseTooltip tooltip = TooltipFactory.getInstance().createTooltip(context, TooltipType.CHART_TRADER, Gravity.END | Gravity.TOP);
            BaseTooltip.showWhenLaidOut(container, tooltip, traderButton, 1500);
            hintShown = true;
          }
        }

        // If the tab keys differ from the current tabs, we need to recreate all tabs.
        boolean rebuild = true;
        // The tabs are kept only when the counts match and every tag equals its key. For example,
        // keys [a, b] against tags [a, c] differ at index 1, so all tabs are rebuilt.
        if (keys.size() == tabLayout.getTabCount()) {
          rebuild = false;
          for (int i = keys.size() - 1; i >= 0; i--) {
            if (!keys.get(i).equals(tabLayout.getTabAt(i).getTag())) {
              rebuild = true;
              break;
            }
          }
        }

        // rebuild tabs
        if (rebuild) {
          // Without detaching, removing and adding tabs would send onMessage for selections made
          // in code.
          tabLayout.setOnTabSelectedListener(null);
          tabLayout.removeAllTabs();
          boolean isAdded = false;
          for (int i = 0; i < keys.size(); i++) {
            final String key = keys.get(i);
            TabLayout.Tab tab = tabLayout.newTab()
                .setCustomView(R.layout.chart_tab_item)
                .setTag(key)
                .setText(primary ? ChartSettingsDialog.Primary.forKey(key).create() : ChartSettingsDialog.Secondary.forKey(key).create());

            // Only the first tab whose key matches is selected; later duplicates are added
            // unselected.
            if (!isAdded && key.equals(keyToSelect)) {
              tabLayout.addTab(tab, true);
              isAdded = true;
            } else {
              tabLayout.addTab(tab, false);
            }
          }

          if (isAdded) {
            AppLog.info("Tabs changed and there is a selected item (key to select = " + keyToSelect + ", key set to select from = " +
                TextUtils.join(",", keys) + ", isLoading = " + isLoading + ")", true);
            // On the next layout change the already selected tab is selected again, and then the
            // listener removes itself so this runs once. Selecting a selected tab reaches
            // onTabReselected, which does nothing.
            tabLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
              @Override
              public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                TabLayout tl = (TabLayout) v;
                TabLayout.Tab tab = tl.getTabAt(tl.getSelectedTabPosition());
                tab.select();
                v.removeOnLayoutChangeListener(this);
              }
            });
          } else {
            AppLog.error("Tabs changed, but nothing is selected in Chart's Toolbar (key to select = " + keyToSelect + ", key set to select from = " +
                TextUtils.join(",", keys) + ", isLoading = " + isLoading + ")");
          }
          tabLayout.setOnTabSelectedListener(tabSelectedListener);
        } else {
          int selected = tabLayout.getSelectedTabPosition();
          // keyToSelect must be non-null here. A position of -1 means that no tab is selected.
          boolean selectedTabFound = (selected >= 0) && keyToSelect.equals(tabLayout.getTabAt(selected).getTag());
          if (!selectedTabFound) { // no changes in tab elements but selected tab is changed.
            tabLayout.setOnTabSelectedListener(null);

            // Searching from the end selects the last tab with a matching key, unlike a rebuild,
            // which selects the first.
            for (int i = tabLayout.getTabCount() - 1; i >= 0; i--) {
              TabLayout.Tab tab = tabLayout.getTabAt(i);
              if (tab.getTag().equals(keyToSelect)) {
                tab.select();
                break;
              }
            }

            // This checks only that some tab is selected, so an earlier selection left in place
            // when no key matched also counts as found.
            selectedTabFound = tabLayout.getSelectedTabPosition() >= 0;
            if (!selectedTabFound) {
              AppLog.error("Tabs are not changed, but nothing is selected in Chart's Toolbar (key to select = " + keyToSelect + ", key set to select from = " +
                  TextUtils.join(",", keys) + ", isLoading = " + isLoading + ")");
            } else {
              AppLog.info("Tabs are not changed and there is a selected item in Chart's Toolbar (key to select = " + keyToSelect + ", key set to select from = " +
                  TextUtils.join(",", keys) + ", isLoading = " + isLoading + ")", true);
            }
            tabLayout.setOnTabSelectedListener(tabSelectedListener);
          } else if (visibilityChanged) {
            int position = tabLayout.getSelectedTabPosition();
            TabLayout.Tab tab = tabLayout.getTabAt(position);
            if (tab != null) {
              tab.select();
            }
          }
        }
      }
    });
  }

  /**
   * In converter mode this shows the record's formatted title; in chartTrader mode it re-evaluates
   * the trader button for the record, and traderUnavailable still applies. Other modes do nothing.
   */
  void updateTitle(OrderRecord orderRecord) {
    toolbarView.post(new Runnable() {
      @Override
      public void run() {
        if (chartMode == ChartView.ChartMode.converter) {
          // The title is skipped while its view is detached from the window.
          if (titleView.isAttachedToWindow()) {
            String orderTitle = orderRecord.getTitle();
            titleView.setText(AppLog.formatTitle(orderTitle));
            // A new title can change the toolbar's size, so a new layout pass is requested.
            toolbarView.requestLayout();
          }
        } else if (chartMode == ChartView.ChartMode.chartTrader) {
          updateTraderVisibility(orderRecord);
        }
      }
    });
  }
}

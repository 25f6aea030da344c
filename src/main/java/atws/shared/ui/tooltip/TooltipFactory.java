/*
 * Lazily created singleton that turns a TooltipType into a configured ArrowTooltip, or null when
 * the type was dismissed, is unknown, or its feature and account conditions fail. The account type
 * is read from persistent settings once, when the instance is built, so later changes there are
 * not seen by this instance.
 */
package atws.shared.ui.tooltip;

import android.content.Context;

import app.control.Control;
import atws.shared.AppResources.ColorIds;
import atws.shared.AppResources.DrawableIds;
import atws.shared.AppResources.LayoutIds;
import atws.shared.AppResources.StringKey;
import atws.shared.app.AccountInfo.AccountType;
import atws.shared.resources.ResourceStrings;
import atws.shared.persistent.PersistentSettings;
import atws.shared.ui.tooltip.ArrowTooltip.HighlightShape;

public class TooltipFactory {
    private static TooltipFactory instance;
    private String accountType;

    public static TooltipFactory getInstance() {
        if (instance == null) {
            instance = new TooltipFactory();
        }
        return instance;
    }


    private TooltipFactory() {
        // Captured once here; isUpgradeAccount compares against this copy.
        accountType = PersistentSettings.instance.getAccountType();
    }

    public BaseTooltip createTooltip(Context context, TooltipType type, int arrowGravity) {
        // The dismissed check comes first, so a dismissed type yields null before any views are
        // inflated.
        if (type.isDismissed()) {
            return null;
        }
        switch (type) {
            case WATCHLIST_LIBRARY:
                // Needs both the watchlist feature flag and an upgrade account.
                if (Control.getInstance().getReadOnlyState().isAllowCcpWatchlist() && isUpgradeAccount()) {
                    return new ArrowTooltip(context,
                            ResourceStrings.getString(StringKey.WATCHLIST_LIBRARY),
                            ResourceStrings.getString(StringKey.WATCHLIST_TOOLTIP_MESSAGE), arrowGravity, HighlightShape.CIRCULAR, type, false);
                }
                return null;
            case PRESET_ERROR_HELP:
                // Uses the help layout and its own background color with an empty title. This type
                // never reports dismissed, so it is always created.
                return new ArrowTooltip(context,
                        "",
                        ResourceStrings.getString(StringKey.PRESET_ERROR_HELP), arrowGravity, HighlightShape.NONE, type, LayoutIds.text_tooltip_help,
                        ResourceStrings.getColor(ColorIds.text_tooltip_text_bg), true);
            case CHART_TRADER:
                if (isUpgradeAccount()) {
                    // The constructor that also shows the chart icon beside the title.
                    return new ArrowTooltip(context, DrawableIds.trade_chart,
                            ResourceStrings.getString(StringKey.TRADE_FROM_CHARTS),
                            ResourceStrings.getString(StringKey.CHART_TRADER_TOOLTIP_MESSAGE), arrowGravity, HighlightShape.CIRCULAR, type, true);
                }
                return null;
            case CASH_ROW:
                return new ArrowTooltip(context, ResourceStrings.getString(StringKey.CASH_ROW_INTRO_HEADER),
                        ResourceStrings.getString(StringKey.CASH_ROW_INTRO_TEXT), arrowGravity, HighlightShape.NONE, type, true);
            case TAXOPT:
                return new ArrowTooltip(context, ResourceStrings.getString(StringKey.TAX_OPTIMIZER),
                        ResourceStrings.getString(StringKey.NEW_CHANGE_TAX_LOTS), arrowGravity, HighlightShape.CIRCULAR, type, true);
            case TAXOPT_IN_TRADE:
                return new ArrowTooltip(context, ResourceStrings.getString(StringKey.TAX_OPTIMIZER),
                        ResourceStrings.getString(StringKey.TAX_LOTS_OPTIMIZE), arrowGravity, HighlightShape.NONE, type, true);
        }
        // DUMMY and any type without a case return null.
        return null;
    }

    // Returns whether the stored account type is UPGRADE.
    private boolean isUpgradeAccount() {
        return AccountType.UPGRADE.name().equals(accountType);
    }
}

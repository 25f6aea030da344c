/*
 * Base view holder for rows of a combo option table. It reads its theme colours once at
 * construction, blanks the two text views, and turns raw touch events into row clicks. A touch
 * counts as a tap only if the finger goes down and lifts again without moving 10 pixels or more
 * away on either axis. A tap climbs the view parents to the enclosing ListView and reports the row
 * position to the adapter's controller. Binding accepts only ComboRowData, swaps in the frozen
 * colour when the row's market-data flags say frozen, and passes the row and both colours to the
 * subclass's updateRow.
 */
package atws.activity.combo;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import utils.AppLog;
import utils.LocaleConfig;

import atws.app.R;
import atws.shared.activity.combo.ComboRowData;
import atws.shared.ui.component.UiDebugFlags;
import atws.shared.ui.table.TableCell;
import atws.shared.util.ViewUtils;

import com.connection.diagnostics.PerformanceTimer;

import data.rows.OrderRowModel;

import java.text.NumberFormat;
import java.text.ParseException;

import app.control.MarketDataUtils;

abstract class ComboRowHolder extends TableCell implements View.OnTouchListener {
    /**
     * -1 on both axes means no touch-down is pending. ACTION_DOWN sets the point, and a move
     * outside the tap area resets it so a later ACTION_UP is ignored.
     */
    private float touchDownX = -1.0f;
    private float touchDownY = -1.0f;
    /**
     * Passed as the selectedStrikesChanged flag when a row is clicked, and as the argument to
     * getMarketDataFlags when binding.
     */
    private final boolean selectOnTap;
    /**
     * Shared by every holder and fixed to LocaleConfig.locale when the class loads; only
     * formatNumber uses it.
     */
    private static final NumberFormat numberFormat = NumberFormat.getNumberInstance(LocaleConfig.locale);

    protected final int primaryTextColor;
    protected final int secondaryTextColor;

    protected final int buyColor;
    protected final int buyColorFaded;

    protected final int redColor;
    protected final int redColorFaded;

    protected final int headerBgColor;
    protected final int inTheMoneyColor;
    private final int frozenColor;

    protected final Context context;
    protected final TextView primaryText;
    protected final TextView secondaryText;

    /**
     * Static, so the timings add up across all holders; both timers run only while
     * UiDebugFlags.enabled is set.
     */
    public static PerformanceTimer inflateTimer = new PerformanceTimer();
    public static PerformanceTimer bindTimer = new PerformanceTimer();

    public ComboRowHolder(View view, boolean selectOnTap, atws.shared.activity.combo.ThemeAttributes ta) {
        this(view, selectOnTap, ta, true);
    }

    /**
     * With animateOnTap false no touch listener is attached, so taps on this row never reach
     * onRowClicked. Only the colour lookups are timed as inflation.
     */
    public ComboRowHolder(View view, boolean selectOnTap, atws.shared.activity.combo.ThemeAttributes ta, boolean animateOnTap) {
        super(view);
        if (UiDebugFlags.enabled) {
            inflateTimer.start();
        }
        primaryTextColor = ta.getColor(R.attr.primary_text);
        secondaryTextColor = ta.getColor(R.attr.secondary_text);

        buyColor = ta.getColor(R.attr.buy_blue_100);
        buyColorFaded = ta.getColor(R.attr.buy_blue_25);

        redColor = ta.getColor(R.attr.common_red_100);
        redColorFaded = ta.getColor(R.attr.common_red_25);

        headerBgColor = ta.getColor(R.attr.table_header_bg);
        inTheMoneyColor = ta.getColor(R.attr.in_the_money);
        if (UiDebugFlags.enabled) {
            inflateTimer.stop();
        }

        // A row layout may lack either view, so the null checks let subclasses use layouts without
        // them.
        primaryText = (TextView) view.findViewById(R.id.primary_text);
        secondaryText = (TextView) view.findViewById(R.id.secondary_text);
        if (primaryText != null) {
            primaryText.setText("");
        }

        if (secondaryText != null) {
            secondaryText.setText("");
        }

        this.selectOnTap = selectOnTap;
        if (animateOnTap) {
            view.setOnTouchListener(this);
        }

        context = view.getContext();
        frozenColor = ViewUtils.getAttrColor(context, R.attr.frozen_fg);
    }

    /**
     * Returns true for every event so the row keeps receiving the whole gesture. Example: down at
     * (100,50) and up at (105,58) is a tap. A move to (112,50) first clears the touch-down, so the
     * following up does nothing.
     */
    public boolean onTouch(final View v, final MotionEvent motionEvent) {
        final int action = motionEvent.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                this.touchDownX = motionEvent.getX();
                this.touchDownY = motionEvent.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (hasTouchDown() && !isInTapArea(motionEvent)) {
                    this.touchDownX = -1.0f;
                    this.touchDownY = -1.0f;
                    break;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (isTap(motionEvent)) {
                    onRowClicked(v, this.selectOnTap);
                    break;
                }
                break;
        }
        return true;
    }

    private boolean isTap(final MotionEvent motionEvent) {
        return hasTouchDown() && this.isInTapArea(motionEvent);
    }

    private boolean isInTapArea(final MotionEvent motionEvent) {
        return this.isNearTouchDown(motionEvent.getX(), motionEvent.getY());
    }

    // a tap must stay within 10 pixels of the touch-down point on both axes
    private boolean isNearTouchDown(final float x, final float y) {
        return Math.abs(x - this.touchDownX) < 10.0f && Math.abs(y - this.touchDownY) < 10.0f;
    }

    private boolean hasTouchDown() {
        return this.touchDownX != -1.0f && this.touchDownY != -1.0f;
    }

    /**
     * Recurses upward until the parent is a ListView or there is no parent. A position of -1 means
     * the view is not one of the list's rows, and then nothing is reported.
     */
    private void onRowClicked(final View view, final boolean selectOnTap) {
        final ViewGroup viewGroup = (ViewGroup) view.getParent();
        if (viewGroup == null) {
            return;
        }

        if (viewGroup instanceof ListView) {
            final ListView list = (ListView) viewGroup;
            final int child = list.getPositionForView(view);
            if (child != -1) {
                onListItemClicked(list, child, selectOnTap);
            }
            return;
        }
        this.onRowClicked(viewGroup, selectOnTap);
    }

    /**
     * The adapter is cast to ComboChain.ComboAdapter, so a list with any other adapter fails with
     * a ClassCastException.
     */
    protected void onListItemClicked(final ListView list, final int i, final boolean selectedStrikesChanged) {
        final ComboChain.ComboAdapter adapter = (ComboChain.ComboAdapter) list.getAdapter();
        adapter.getController().onRowSelected(i, selectedStrikesChanged, false);
    }

    @Override
    public void bind(final OrderRowModel orderRowModel) {
        if (!(orderRowModel instanceof ComboRowData)) {
            return;
        }
        if (UiDebugFlags.enabled) {
            ComboRowHolder.bindTimer.start();
        }

        final ComboRowData comboRowData = (ComboRowData) orderRowModel;

        // A frozen row replaces both text colours with the frozen colour.
        final boolean frozen = MarketDataUtils.isFrozen(comboRowData.getMarketDataFlags(selectOnTap));

        updateRow(comboRowData, frozen ? frozenColor : primaryTextColor, frozen ? frozenColor : secondaryTextColor);

        if (UiDebugFlags.enabled) {
            ComboRowHolder.bindTimer.stop();
        }
    }

    abstract void updateRow(final ComboRowData row, final int primaryColor, final int secondaryColor);

    // re-renders a locale-formatted number as a whole number; unparsable input is returned as is
    protected static String formatNumber(final String source) {
        if (AppLog.isEmpty(source)) {
            return source;
        }

        try {
            // Example: in an English locale "1,234.56" parses to 1234.56, and longValue truncates
            // it to 1234 before LocaleConfig.formatLong formats it again.
            return LocaleConfig.formatLong(ComboRowHolder.numberFormat.parse(source).longValue());
        } catch (ParseException ex) {
            return source;
        }
    }
}

package atws.shared.activity.snapshot;

import android.view.View;

import atws.app.R;

/**
 * The extra buttons of a contract's screen, below its price panel: the snapshot, the option chain
 * (derivatives), futures options, a future's spreads, the book trader, the order wheel, option
 * exercise, the position's exit strategy and adding the contract to a watchlist. Each shows when
 * the screen says the contract has it; the host opens what a tap asks for.
 */
public class SnapshotExtras {
    private final View m_content;

    public SnapshotExtras(View content, SnapshotHost host) {
        m_content = content;
        // the snapshot button does what the price panel's snapshot label does
        onClick(R.id.extra_snapshot, v -> m_content.findViewById(R.id.snapshotLabelS).performClick());
        onClick(R.id.extra_derivatives, v -> host.openOptionsChainScreen());
        onClick(R.id.extra_future_options, v -> host.openWebAppOptionsChainScreen());
        onClick(R.id.extra_future_spread, v -> host.openFutureSpreadScreen());
        onClick(R.id.extra_book_trader, v -> host.openBookTrader());
        onClick(R.id.extra_wheel, v -> host.openWheelOrder());
        onClick(R.id.extra_option_exercise, v -> host.exerciseOption());
        onClick(R.id.extra_exit_strategy, v -> host.exitStrategy());
        onClick(R.id.extra_watchlist, v -> host.addTickerToWatchlist());
    }

    private void onClick(int id, View.OnClickListener listener) {
        m_content.findViewById(id).setOnClickListener(listener);
    }

    private void show(int id, boolean show) {
        m_content.findViewById(id).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void showSnapshotButton() {
        show(R.id.extra_snapshot, true);
    }

    public void showDerivativesButton(boolean show) {
        show(R.id.extra_derivatives, show);
    }

    public void showFutureOptionsButton(boolean show) {
        show(R.id.extra_future_options, show);
    }

    public void showFutureSpreadButton(boolean show) {
        show(R.id.extra_future_spread, show);
    }

    public void showBookTraderButton(boolean show) {
        show(R.id.extra_book_trader, show);
    }

    public void showOrderWheelButton(boolean show) {
        show(R.id.extra_wheel, show);
    }

    public void showOptionExerciseButton(boolean show) {
        show(R.id.extra_option_exercise, show);
    }

    public void showExitStrategyButton(boolean show) {
        show(R.id.extra_exit_strategy, show);
    }

    public void hideWheelAd() {
        show(R.id.wheel_ad_row, false);
    }
}

package atws.shared.activity.snapshot;

/**
 * The screen of a contract's extra buttons (SnapshotExtras): what each one opens.
 */
public interface SnapshotHost {
    void openOptionsChainScreen();

    void openWebAppOptionsChainScreen();

    void openFutureSpreadScreen();

    void openBookTrader();

    void openWheelOrder();

    void addTickerToWatchlist();

    void exerciseOption();

    void exitStrategy();
}

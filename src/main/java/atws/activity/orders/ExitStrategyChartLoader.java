/*
 * Builds the chart request for the exit-strategy screen. The record key and its chart settings
 * choose the bar size. Current-session data is requested only when the saved preference is on and
 * the settings support it. Both save hooks are empty, so chart key and bar size choices are never
 * stored.
 */
package atws.activity.orders;

import chart.ChartContract;
import app.chart.ChartTask;
import app.chart.ChartType;
import study.StudyLoadDirection;

import atws.shared.activity.base.DelegatingActivityController;
import atws.shared.chart.ChartView;
import atws.shared.chart.ChartTraderModel;
import atws.shared.chart.StudyPeriodHelper;
import atws.shared.persistent.PersistentSettings;

public class ExitStrategyChartLoader extends atws.shared.activity.base.ChartSubscription<ExitStrategyActivity> {

    ExitStrategyChartLoader(DelegatingActivityController controller) {
        super(controller, true, new ChartTraderModel(ChartView.ChartMode.exitStrategy));
    }

    @Override
    public ChartTask createChartKey() {
        String cds = getRecord().getKey();
        ChartContract settings = getRecord().getChartSettings();
        boolean isCurrentSession = PersistentSettings.instance.isCurrentSessionChart() && settings.supportsCurrentSession();
        String barSize = settings.getBarSize(cds);
        // Always requests a line chart with no study loading, whatever the settings hold.
        return new ChartTask(getActivityModel(), getRecord().getSymbol(), "2m", barSize, ChartType.LINE, null,
                null, null, isCurrentSession, StudyPeriodHelper.isDefaultBarSize(cds), StudyLoadDirection.NONE);
    }

    @Override
    protected void saveChartKey(ChartTask chartKey) {
    }

    @Override
    protected void saveBarSize(String bar) {
    }
}

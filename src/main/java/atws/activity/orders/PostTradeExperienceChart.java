/*
 * Builds the chart key for the post-trade screen's line chart. It takes the interval from the
 * persisted main bar size and picks a study bar size from the sizes the record's contract offers
 * for its symbol. The two save hooks are empty, so nothing chosen here is written back; each call
 * recomputes the key from settings.
 */
package atws.activity.orders;

import utils.AppLog;
import atws.shared.ui.table.RowPredicate;

import chart.ChartContract;
import app.chart.ChartTask;
import app.chart.ChartType;

import atws.shared.activity.base.ChartSubscription;
import atws.shared.activity.base.DelegatingActivityController;
import atws.shared.chart.ChartView;
import atws.shared.chart.StudyPeriodHelper;
import atws.shared.persistent.PersistentSettings;
import atws.shared.util.ViewUtils;

import java.util.List;

import study.StudyLoadDirection;

public class PostTradeExperienceChart extends ChartSubscription<PostTradeExperienceActivity> {

    /**
     * Stateless and shared by all instances; accepts only the exact string "1m".
     */
    private static RowPredicate<String> oneMinuteFilter = new RowPredicate<String>() {
        @Override
        public boolean accept(String data) {
            return isOneMinute(data);
        }

        public boolean isOneMinute(String barSize) {
            return AppLog.areEqual("1m", barSize);
        }
    };

    PostTradeExperienceChart(DelegatingActivityController delegate) {
        super(delegate, true, ChartView.ChartMode.postTradeExperience);
    }

    @Override
    public ChartTask createChartKey() {
        String mainBarSize = PersistentSettings.instance.getBarSizeKey();
        ChartContract settings = ChartContract.of(getRecord().getContract());
        // All sessions are requested only when the user setting is on and the contract also
        // supports the current session.
        boolean allSessions = PersistentSettings.instance.showAllSessions() && settings.supportsCurrentSession();
        String interval = settings.getInterval(mainBarSize);
        List<String> studySizes = settings.getBarSizes(getRecord().getSymbol());
        List<String> valid = ViewUtils.filter(studySizes, oneMinuteFilter);
        // Bar size pick: "1m" if the contract offers it; otherwise the last offered size, e.g.
        // ["5m", "1h"] gives "1h"; with no sizes at all it falls back to "1m".
        String barSize;
        if (!AppLog.isEmpty(valid)) {
            barSize = valid.get(0);
        } else {
            barSize = AppLog.isEmpty(studySizes) ? "1m" : studySizes.get(studySizes.size() - 1);
        }
        return new ChartTask(getActivityModel(), getRecord().getSymbol(), interval, barSize, ChartType.LINE, null, null, null, allSessions, StudyPeriodHelper.isDefaultBarSize(mainBarSize), StudyLoadDirection.NONE);
    }

    /**
     * Empty override: a key change made through the chart is not stored.
     */
    @Override
    protected void saveChartKey(ChartTask key) {
    }

    @Override
    protected void saveBarSize(String barSize) {
    }
}

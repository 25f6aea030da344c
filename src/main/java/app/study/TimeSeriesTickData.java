/*
 * Tick-type chart data source filled from a study record: the constructor tags the base class with
 * the TICK data type, and populate passes the decoded unit and symbol and the study's groups to
 * initSeries, then copies the chart task's period and the raw unit and symbol.
 */
package app.study;

import app.chart.ChartData;
import app.chart.ChartTask;
import app.chart.FixDateHolder;

/**
 * Chart data for tick.
 */
public class TimeSeriesTickData extends ChartDataSource {

	public TimeSeriesTickData(StudyData study, ChartTask task, FixDateHolder dateHolder) {
		super(study, task, dateHolder, ChartData.DataType.TICK);
	}

	@Override
	public void populate(StudyData study, FixDateHolder dateHolder) {
		super.initSeries(decode(study.getUnit()), decode(study.getSymbol()), Long.MAX_VALUE, 100, dateHolder, 0L, 0.0d, null, null, study.getItems());
		setPeriod(getChartTask().getPeriod());
		setUnit(study.getUnit());
		setSymbol(study.getSymbol());
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("TimeSeriesTickData [ m_ticks=");
		sb.append(getTicks()).append(", m_annotations=");
		sb.append(getAnnotations()).append(", m_studiesData=");
		sb.append(getStudiesData()).append("]");
		return sb.toString();
	}
}

package atws.shared.activity.base;

import android.app.Activity;

import atws.shared.activity.scanners.ScannerQuotesModel;
import atws.shared.activity.scanners.ScannerQuotesSource;
import model.ActivityModel;
import quotes.records.TableRecord;

/**
 * The table data handler of a scanner's results screen (not the web apps' subscription): the contract and quote
 * of the row the user selected.
 */
public class WebDrivenSubscription<T extends Activity> extends ActivityLifecycleHandler<T, ActivityModel, TableRecord>
        implements TableDataHandler<ActivityModel, TableRecord> {

    /**
     * @param source the results' controller, whose rows are the ones selected
     */
    public WebDrivenSubscription(ScannerQuotesSource source) {
    }

    @Override
    protected void onSelected(Object selected) {
        if (selected instanceof ScannerQuotesModel.Row) {
            ScannerQuotesModel.Row row = (ScannerQuotesModel.Row) selected;
            setRecord(new ActivityModel(row.getInstrument()), row.record());
        }
    }
}

package atws.shared.activity.scanners;

import atws.shared.activity.base.TableDataHandler;
import model.ActivityModel;
import quotes.records.TableRecord;

/**
 * The controller of a scanner's results: their model, the data handler of the table, and what it is told when the
 * scanner fails.
 */
public interface ScannerQuotesSource {
    ScannerQuotesModel getModel();

    TableDataHandler<ActivityModel, TableRecord> getActivityHandler();

    void onFailed(String[] errorMsg);
}

package atws.activity.exercise;

import java.util.ArrayList;
import java.util.List;

import atws.activity.portfolio.PortfolioRow;
import atws.activity.portfolio.PortfolioSubscription;
import messages.MessageBlock;
import messages.fields.FieldKeys;

/**
 * Data side of the option exercise list: the option positions of the selected account's positions
 * subscription, kept in the data source, which the list's filter narrows.
 */
public class OptionExerciseListSubscription extends PortfolioSubscription {
    public OptionExerciseListSubscription(SubscriptionKey key, OptionExerciseListDataSource dataSource) {
        super(key, dataSource != null ? dataSource : new OptionExerciseListDataSource());
    }

    public OptionExerciseListDataSource getDataSource() {
        return (OptionExerciseListDataSource) getData();
    }

    /** The filter changed: the list shows what passes it. */
    @Override
    protected void onDataRefresh() {
        getDataSource().applyFilter();
    }

    @Override
    protected void onPositions(List<MessageBlock> positions) {
        final List<OptionExerciseListRow> rows = new ArrayList<>();
        for (MessageBlock block : positions) {
            String secType = FieldKeys.SEC_TYPE.get(block);
            if ("OPT".equals(secType) || "FOP".equals(secType)) {
                rows.add(new OptionExerciseListRow(PortfolioRow.source(block)));
            }
        }
        postToUi(() -> getDataSource().setOptions(rows));
    }
}

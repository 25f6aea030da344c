package atws.activity.exercise;

import java.util.ArrayList;
import java.util.List;

import atws.activity.portfolio.PortfolioData;
import atws.shared.persistent.PersistentSettings2;
import atws.shared.persistent.UserPersistentStorage;

/**
 * The option positions of the exercise list, narrowed by its filter: all, the upcoming ones
 * (expiring within a week), or those expiring within the expiry days chosen.
 */
public class OptionExerciseListDataSource extends PortfolioData {
    static final int UPCOMING_DAYS = 7;
    private final List<OptionExerciseListRow> m_options = new ArrayList<>();

    public void setOptions(List<OptionExerciseListRow> options) {
        m_options.clear();
        m_options.addAll(options);
        applyFilter();
    }

    /** Shows the options that pass the filter stored in the user's settings. */
    public void applyFilter() {
        PersistentSettings2 settings = UserPersistentStorage.instance();
        int filter = settings != null ? settings.getSelectedFilterIndex() : OptionExerciseListActivity.ALL_INDEX;
        long days = filter == OptionExerciseListActivity.UPCOMING_INDEX ? UPCOMING_DAYS
                : filter == OptionExerciseListActivity.EXPIRATION_INDEX ? ExpiryDays.getDays() : Long.MAX_VALUE;
        List<OptionExerciseListRow> rows = new ArrayList<>();
        for (OptionExerciseListRow row : m_options) {
            if (row.daysToExpiry() <= days) {
                rows.add(row);
            }
        }
        setRows(rows);
    }
}

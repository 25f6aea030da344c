/*
 * Portfolio-style list of option positions for exercise. A spinner filters the rows: all rows,
 * upcoming exercises or ex-dividend, expiring in N days, or an entry that opens ExpirationDialog.
 * The chosen filter index is kept in m_selectedFilterItem and in user settings, and changing it
 * refreshes the subscription. The dialog's result comes back through onExpirationSelected, which
 * relabels the expiring-in-days entry and then either applies that filter or restores the previous
 * spinner selection. Row taps go to onPositionItemClick unless the row is out of range, inactive
 * or read-only.
 */
package atws.activity.exercise;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import utils.AppLog;

import atws.activity.columnchooser.WebAppColumnsChooserActivity;
import atws.activity.portfolio.BaseRegularPortfolioActivity;
import atws.activity.portfolio.RegularPortfolioAdapter;
import atws.app.R;
import atws.app.SubscriptionKeys;
import atws.description.ActivityDescription;
import atws.shared.activity.account.PendingAccountAdapter;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.config.ConfigItem;
import atws.shared.persistent.PersistentSettings2;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.resources.ResourceStrings;
import atws.shared.ui.component.AccountChoicerView;
import atws.shared.ui.table.ColumnsModel;
import atws.shared.ui.table.ColumnsModelFactory;
import atws.shared.ui.table.OneWayScrollPaceableRecyclerView;
import atws.shared.ui.table.TableAdapterBase;
import atws.shared.ui.table.TableRecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class OptionExerciseListActivity extends BaseRegularPortfolioActivity<OptionExerciseListSubscription> {
    /**
     * Tag on the blank drop-down view used for the hidden entry, so that view is never reused as
     * convertView for a real row.
     */
    public static final String HIDDEN_VIEW_MARKER = "hidden";
    /**
     * The order must match the index constants below. updateInDays replaces the third entry with
     * the localized expiring-in-days text before the spinner is shown.
     */
    private static final String[] FILTER_ARRAY = new String[] { ResourceStrings.getString(R.string.SHOW_ALL), ResourceStrings.getString(R.string.UPCOMING_EXER_OR_EXDIV), "expired in ..." , ResourceStrings.getString(R.string.SELECT_EXPIRATION)};

    public static final int ALL_INDEX = 0;
    public static final int UPCOMING_INDEX = 1;
    public static final int EXPIRATION_INDEX = 2;
    /**
     * Not a filter itself: choosing it opens ExpirationDialog, and m_selectedFilterItem keeps its
     * old value.
     */
    public static final int SELECT_EXPIRATION_INDEX = 3; 
    /**
     * The filter currently applied. The spinner listener never stores SELECT_EXPIRATION_INDEX
     * here, so the spinner can be reset to this value after the dialog closes.
     */
    public int m_selectedFilterItem = ALL_INDEX;
    private OptionExerciseListAdapter m_adapter;
    private OptionExerciseListSubscription m_subscription;
    private Spinner m_filterSpinner;
    private ArrayAdapter<String> m_filterAdapter;
    private PendingAccountAdapter m_pendingAccountAdapter;

    @Override
    protected TableAdapterBase adapter() {
        return m_adapter;
    }

    @Override
    protected RegularPortfolioAdapter regularPortfolioAdapter() {
        return m_adapter;
    }

    @Override
    public BaseSubscription.SubscriptionKey createSubscriptionKey() {
        return SubscriptionKeys.OPTION_EXERCISE_LIST;
    }

    @Override
    protected BaseSubscription<?> getSubscription() {
        return m_subscription;
    }

    @Override
    protected int customTitleLayoutId() {
        if (fromNavMenu()) {
            return R.layout.option_exercise_list_window_title;
        } else {
            return R.layout.option_exercise_list_window_title_back;
        }
    }


    @Override
    protected void onViewportPositionChanged(int pos) {
        // deselect the row at the new viewport position
        m_adapter.getSelectionAdapter().setItemSelected(pos, false);
    }

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        setContentView(R.layout.option_exercise_list);

        initRecyclerView();

        initViewPortRestoreLogic(savedInstanceState);

        setAccountChooser();

        // The subscription may be null, in which case the adapter gets a null data source.
        OptionExerciseListSubscription subscription = locateSubscription();
        setTableAdapter(subscription == null ? null : (OptionExerciseListDataSource) subscription.getDataSource());

        OneWayScrollPaceableRecyclerView recyclerView = getRecyclerView();
        recyclerView.addOnScrollListener(new ViewportScrollListener());

        TableRecyclerView.OnRowClickListener rowClickListener = new TableRecyclerView.OnRowClickListener() {
            @Override
            public void onRowClick(int index, RecyclerView.Adapter holder) {
                OptionExerciseListActivity.this.onRowClick(index);
            }
        };
        recyclerView.setOnRowClickListener(rowClickListener);

        // m_adapter exists only after setTableAdapter above, so this line cannot move earlier;
        // getSubscription returns this field.
        m_subscription = m_adapter.getSubscription();
        super.onCreateGuarded(savedInstanceState);

        initFilterSpinner();
    }

    @Override
    protected void onDestroyGuarded() {
        super.onDestroyGuarded();
        // The null check covers the case where setAccountChooser never ran.
        if (m_pendingAccountAdapter != null) {
            m_pendingAccountAdapter.release();
        }
    }

    @Override
    protected AccountChoicerView setAccountChooser() {
        AccountChoicerView chooser = super.setAccountChooser();
        // Links the pending-account view in pending_account_container to the chooser;
        // onDestroyGuarded releases it.
        m_pendingAccountAdapter = PendingAccountAdapter.create(findViewById(R.id.pending_account_container), chooser);
        return chooser;
    }


    private void initFilterSpinner() {
        m_filterSpinner = (Spinner)findViewById(R.id.filter_spinner);
        PersistentSettings2 pSettings = UserPersistentStorage.instance();
        // Without user settings the list starts unfiltered.
        m_selectedFilterItem = pSettings == null ? 0 : pSettings.getSelectedFilterIndex();
        // Copied into an ArrayList because updateInDays removes and inserts items, which the
        // fixed-size list from Arrays.asList would reject with UnsupportedOperationException.
        List<String>fItems = new ArrayList<>(Arrays.asList(FILTER_ARRAY));
        
        m_filterAdapter = new ArrayAdapter<String>(this, R.layout.option_exercise_spinner_item, R.id.custom_combo_text, fItems){
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                if (position == EXPIRATION_INDEX) { // Hide the expiration item from the drop-down.
                    View container = new View(OptionExerciseListActivity.this);
                    container.setTag(HIDDEN_VIEW_MARKER);
                    return container;
                }
                else {
                    // A recycled blank placeholder is not passed on, because it lacks the item
                    // layout and its checkbox; with a null convertView the base class inflates a
                    // new row.
                    View result = super.getDropDownView(position, (convertView == null ? null : (AppLog.areEqual(convertView.getTag(), HIDDEN_VIEW_MARKER) ? null : convertView)), parent);
                    View checkBox = result.findViewById(R.id.checkbox);
                    // Only the applied filter gets a check mark.
                    boolean isItemSelected = position == m_selectedFilterItem;
                    atws.config.ConfigItemsHelper.setChecked(checkBox, isItemSelected);
                    return result;
                }
            }
        };
        
        // Runs after the adapter holds FILTER_ARRAY and before the spinner uses it, so the spinner
        // shows the days label from the start.
        updateInDays();
        m_filterAdapter.setDropDownViewResource(R.layout.option_exercise_dropdown_item);
        m_filterSpinner.setAdapter(m_filterAdapter);
        m_filterSpinner.setSelection(m_selectedFilterItem);
        
        m_filterSpinner.setOnItemSelectedListener(
            new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long l) {    
                    // The dialog decides the outcome through onExpirationSelected; until then the
                    // spinner shows Select Expiration.
                    if (pos == SELECT_EXPIRATION_INDEX) {
                        showDialog(131);                            
                    } else if (m_selectedFilterItem != pos) {
                        m_selectedFilterItem = pos;
                        saveOptionExerciseSelectedFilterIndex(pos);
                        getSubscription().refresh();
                    }
                }
                                    
                @Override                                        
                public void onNothingSelected(AdapterView<?> parent) {
                }
            } 
        ); 

        ViewTreeObserver vto = m_filterSpinner.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Moves the drop-down below the spinner by the spinner's measured height. The
                // listener then removes itself, so the offset is added only once and not on every
                // layout pass.
                m_filterSpinner.setDropDownVerticalOffset(m_filterSpinner.getDropDownVerticalOffset() + m_filterSpinner.getHeight());
                m_filterSpinner.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    private void updateInDays() {
        // Replaces whatever is at EXPIRATION_INDEX, so a second call after a new days value swaps
        // the label instead of adding another. Example: with 30 days, the {0} in the
        // EXPIRING_IN_X_DAYS text becomes 30.
        m_filterAdapter.remove(m_filterAdapter.getItem(EXPIRATION_INDEX));
        int days = ExpiryDays.getDays();
        String inDaysFilterText = ResourceStrings.getString(R.string.EXPIRING_IN_X_DAYS).replace("{0}", Integer.toString(days));

        m_filterAdapter.insert(inDaysFilterText, EXPIRATION_INDEX);
    }

    public void onExpirationSelected(String value){
        updateInDays();
        // Null comes from Cancel or dismissal: only the label is refreshed, and the applied filter
        // stays.
        if(value != null){
            m_selectedFilterItem = EXPIRATION_INDEX;
            saveOptionExerciseSelectedFilterIndex(EXPIRATION_INDEX);
            getSubscription().refresh();
        }
        // Moves the spinner off Select Expiration back to the applied filter; the listener then
        // sees an unchanged position and does nothing.
        m_filterSpinner.setSelection(m_selectedFilterItem);
    }

    /* 
     * Saves the current selection of the list, upcoming exercises list or the option expiring in days
     */
    public void saveOptionExerciseSelectedFilterIndex(int selectedFilterItem){
        PersistentSettings2 pSettings = UserPersistentStorage.instance();
        // Without user settings the choice is kept only in memory.
        if(pSettings != null){
            pSettings.setSelectedFilterIndex(selectedFilterItem);
        }
    }

    private void setTableAdapter(OptionExerciseListDataSource subscription) {
        m_adapter = new OptionExerciseListAdapter(this, subscription);
        getRecyclerView().setAdapter(m_adapter);
        TextView emptyTextView = (TextView) findViewById(R.id.empty_list_view_text);
        m_adapter.setEmptyView(emptyTextView);
    }

    public void onRowClick(int index) {
        int rowsCount = m_adapter.getRows().size();
        // Clicks for an index beyond the current rows are only logged.
        if (index < rowsCount) {
            OptionExerciseListRow row = (OptionExerciseListRow) m_adapter.getRow(index);
            // Inactive and read-only rows ignore taps.
            if (!(row.isInactive() || row.isReadOnly())) {
                onPositionItemClick(index, row, row.getPosition());
            }
        } else {
            AppLog.warn("ignored click on row num " + index  + " since out of rows num=" + rowsCount);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // The same id is used by showDialog in the filter listener and by
            // ExpirationDialog.removeDialog.
            case 131:
                return new ExpirationDialog(this);
        }
        return super.onCreateDialog(id);
    }


    @Override
    public ActivityDescription<OptionExerciseListActivity> description() {
        return new ActivityDescription<>(ResourceStrings.getString(R.string.OPTION_EXERCISE));
    }

    @Override
    public List<ConfigItem<? extends Object>> configItemsList() {
        List<ConfigItem<? extends Object>> result = new ArrayList<>();

        // Opens the column chooser with the option exercise columns model; this is the only item
        // in this screen's config list.
        final Runnable manageColumnsAction = new Runnable() {
            @Override
            public void run() {
                ColumnsModel colModel = ColumnsModelFactory.optionExerciseColumns();
                WebAppColumnsChooserActivity.startActivityForResult(OptionExerciseListActivity.this, colModel );
            }
        };

        result.add(new ConfigItem<Object>(ResourceStrings.getString(R.string.MANAGE_COLUMNS), ConfigItem.Kind.ACTION, manageColumnsAction, null, "Columns"));

        return result;
    }

    @Override
    protected boolean enableTradeLaunchpad() {
        return false;
    }

    @Override
    protected int listId() {
        return R.id.option_exercise_list;
    }
}

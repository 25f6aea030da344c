/*
 * Lists the contract details sections with a switch each, to turn them on or off. The switch
 * states live in one ordered map of section to shown flag, from user storage or else the default
 * order. Each flip updates that map and writes it back whole.
 */
package atws.activity.contractdetails2;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import java.util.ArrayList;
import java.util.Map;

import atws.activity.base.BaseActivity;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.persistent.PersistentAccess;
import atws.shared.persistent.PersistentSettings2;
import atws.shared.persistent.UserPersistentStorage;

/**
 * The contract details screen's page customization: which of its sections it shows, one switch
 * each, in the screen's order. The contract details screen rebuilds its sections when it comes back.
 */
public class CdSectionEditorActivity extends BaseActivity<BaseSubscription<?>> {
    private Map<PersistentAccess, Boolean> m_sections;

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        setContentView(R.layout.filter_result);
        PersistentSettings2 settings = UserPersistentStorage.instance();
        // Stored sections are used only when user storage exists and holds some. Otherwise the
        // default order and flags apply.
        m_sections = settings != null && !settings.orderedSectionIds().isEmpty() ? settings.orderedSectionIds() : PersistentAccess.defaultOrder();
        ListView list = findViewById(R.id.list);
        // The rows are a copy of the map's keys, so rows keep the map's order while the map itself
        // holds the flags.
        list.setAdapter(new ArrayAdapter<PersistentAccess>(this, R.layout.filter_row, R.id.title, new ArrayList<>(m_sections.keySet())) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The base adapter fills the title with the section's toString, which the next
                // line replaces with its display title.
                View row = super.getView(position, convertView, parent);
                PersistentAccess section = getItem(position);
                ((TextView) row.findViewById(R.id.title)).setText(section.title());
                SwitchCompat toggle = row.findViewById(R.id.toggle);
                // Rows are recycled, so the old listener is removed before setChecked. Without
                // this, setting the state would fire the previous section's listener and store a
                // wrong flag.
                toggle.setOnCheckedChangeListener(null);
                toggle.setChecked(m_sections.get(section));
                toggle.setOnCheckedChangeListener((button, checked) -> {
                    // Each flip saves the whole map. Without user storage the change lasts only in
                    // this screen's map.
                    m_sections.put(section, checked);
                    if (settings != null) {
                        settings.setOrderedSectionIds(m_sections);
                    }
                });
                return row;
            }
        });
    }

    @Override
    protected int customTitleLayoutId() {
        // The title bar uses the default layout with a back button.
        return R.layout.window_title_default_back;
    }
}

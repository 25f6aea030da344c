/*
 * Fragment listing the security types a user can filter by, each row showing an icon, the type
 * name and a switch. The list holds all security types minus the excluded ones, under a header
 * view. Each switch takes its state from UserPersistentStorage when bound and writes changes back
 * for the row's current ContractInfo. Rows are recycled through a holder kept in the view's tag.
 */
package atws.activity.selectcontract;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import atws.activity.base.BaseRootFragment;
import atws.app.R;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

import contract.ContractInfo;

public class FilterResultFragment extends BaseRootFragment {

    /**
     * Kept so the adapter's getView can inflate rows.
     */
    private LayoutInflater m_inflater;
    private FilterResultAdapter m_adapter;
    private ListView m_list;
        
    public FilterResultFragment() {
    }
    
    @Override
    protected View onCreateViewGuarded(final LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        m_inflater = inflater;
        
        final View contractSelectView = inflater.inflate( R.layout.filter_result, container, false); 
        
        m_list = (ListView)contractSelectView.findViewById(R.id.list);
        
        // Copied into a new list, so removing the excluded entries leaves the collection from
        // allSecTypes() unchanged.
        List<ContractInfo> list = new ArrayList<>( ContractInfo.allSecTypes() );
        list.removeAll(ContractInfo.getExcludedSecTypes() );
        
        m_adapter = new FilterResultAdapter( list );
        // The header takes list position 0, so ListView positions run one ahead of adapter
        // positions.
        m_list.addHeaderView(inflater.inflate(R.layout.filter_header, m_list, false));
        m_list.setAdapter( m_adapter );
        
        return contractSelectView;
    }  
    
    
    private class FilterResultAdapter extends BaseAdapter
    {

        final private List<ContractInfo> contracts;

        FilterResultAdapter(List<ContractInfo> list) {
            contracts = list;
        }

        @Override
        public int getCount() {
            return contracts.size();
        }

        @Override
        public Object getItem(int position) {
            return contracts.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id, since the list is fixed for the fragment's view.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View v = convertView;
            FilterRowHolder holder;
            // A new view gets a fresh holder stored in its tag; a recycled view reuses the holder
            // from its tag.
            if (convertView == null) {
                v = m_inflater.inflate(R.layout.filter_row, parent, false);
                holder = new FilterRowHolder(v);
                v.setTag(holder);
            } else {
                holder = (FilterRowHolder) v.getTag();
            }
            holder.bind( contracts.get(position) );
            return v;
        }
    
        private class FilterRowHolder
        {
            private final TextView titleView;
            private final ImageView logoView;
            private final SwitchCompat toggleView;
            
            /**
             * Updated on every bind, so a recycled row's switch writes to the type it now shows.
             */
            private ContractInfo contract;
            
            FilterRowHolder( View container) {
                logoView = (ImageView) container.findViewById( R.id.logo); 
                titleView = (TextView) container.findViewById( R.id.title); 
                toggleView = (SwitchCompat) container.findViewById( R.id.toggle);
                toggleView.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener()
                {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                    {
                        // Reads the field at event time, not a value captured when the listener
                        // was made.
                        UserPersistentStorage.instance().setFilterEnabled(contract, isChecked);
                    }
                });
            }
            
            void bind( final ContractInfo contractInfo) {
                // Set before setChecked below: setChecked fires the listener when the state
                // changes, and it must then write to this same type.
                contract = contractInfo;
                final int logoImageResId = ViewUtils.getSecTypeIcon(contractInfo, null);
                logoView.setImageResource(logoImageResId);
                titleView.setText(contractInfo.getTypeName());
                // When the state changes, the listener writes back the value just read for this
                // same type.
                toggleView.setChecked(UserPersistentStorage.instance().isFilterEnabled(contractInfo));
                
            }
        }
    }
}

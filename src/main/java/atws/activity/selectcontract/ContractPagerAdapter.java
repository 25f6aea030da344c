/*
 * Shows one page per contract adapter, where each page's view is itself a RecyclerView that gets
 * that adapter. setAdapters takes an insertion-ordered map of titles to adapters, replaces the
 * page list and the titles together, stores the pattern for every page and redraws the whole
 * pager. When a page is bound, its adapter gets the titles of the pages on either side of it, and
 * the pattern if it is a CompanySearchAdapter.
 */
package atws.activity.selectcontract;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import atws.app.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Pattern;

public class ContractPagerAdapter extends RecyclerView.Adapter {
    private final List<BaseContractAdapter> adapters = new ArrayList<>();
    /**
     * Runs parallel to adapters, so keys[i] is the title of adapters.get(i); it stays null until
     * setAdapters runs, so getTitle and bind need setAdapters to have been called first.
     */
    private String[] keys;
    private Pattern pattern;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        bindSearchViewHolder((SearchViewHolder)viewHolder, i);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createSearchViewHolder(viewGroup, i);
    }

    @Override
    public int getItemCount() {
        return adapters.size();
    }

    public CharSequence getTitle(int i) {
        return keys[i];
    }

    public SearchViewHolder createSearchViewHolder(ViewGroup group, int i) {
        // The inflated layout root must be a RecyclerView, because SearchViewHolder casts its view
        // to one.
        View view = LayoutInflater.from(group.getContext()).inflate(R.layout.contract_search_list, group, false);
        return new SearchViewHolder(view);
    }

    public void bindSearchViewHolder(SearchViewHolder holder, int i) {
        holder.bind(adapters.get(i), i, pattern);
    }

    void setAdapters(LinkedHashMap<String, BaseContractAdapter> linkedHashMap, Pattern pattern) {
        adapters.clear();
        adapters.addAll(linkedHashMap.values());
        // A LinkedHashMap returns its values and its keySet in the same insertion order, which
        // keeps the indexes of titles and adapters aligned.
        keys = linkedHashMap.keySet().toArray(new String[0]);
        this.pattern = pattern;
        // A full refresh is used because the whole page list is replaced.
        notifyDataSetChanged();
    }

    class SearchViewHolder extends RecyclerView.ViewHolder {
        private final RecyclerView recyclerView;

        SearchViewHolder(View view) {
            super(view);
            recyclerView = (RecyclerView)view;
        }

        /**
         * For keys ["A","B","C"] and i=1 the header becomes "A" and the subtitle "C"; on page 0 no
         * header is set, and on page 2 no subtitle is set.
         */
        public void bind(BaseContractAdapter adapter, int i, Pattern pattern) {
            // Neighbouring page keys are shown as previous/next titles
            if (i > 0) {
                adapter.setHeaderText(keys[i - 1]);
            }
            if (i < keys.length - 1) {
                adapter.setSubtitle(keys[i + 1]);
            }
            recyclerView.setAdapter(adapter);
            if (adapter instanceof CompanySearchAdapter) {
                ((CompanySearchAdapter)adapter).setPattern(pattern);
            }
        }
    }
}

/*
 * Shows company search results as clickable cards between the base adapter's header spacer and
 * footer, highlighting the symbol and company text against the pattern given to setPattern. The
 * base adapter passes bindExtraViewHolder a zero-based index into the item list, so index 0 is the
 * first company. Clicking a card starts a new name-mode search for that company through the
 * activity's subscription. setPattern only stores the pattern, so it affects only cards bound
 * after it is set.
 */
package atws.activity.selectcontract;

import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import atws.app.R;

import atws.config.ConfigItemsHelper;

import atws.shared.util.ViewUtils;

import java.util.regex.Pattern;

import model.CompanyItem;
import contract.SearchRequest;

/**
 * Company search adapter
 */
public class CompanySearchAdapter extends BaseContractAdapter<CompanyItem> {

	/**
	 * May stay null until setPattern is called; the same instance is passed to every card bind.
	 */
	private Pattern pattern;

	public void setPattern(Pattern pattern) {
		this.pattern = pattern;
	}

	/**
	 * Constructor.
	 *
	 * @param activity activity object.
	 */
	public CompanySearchAdapter(QueryContractActivity activity) {
		super(activity);
	}

	@Override
	public RecyclerView.ViewHolder createExtraViewHolder(ViewGroup parent, int viewType) {
		View v = getInflater().inflate(R.layout.query_contract_company_card, parent, false);
		return new CompanyViewHolder(v);
	}

	@Override
	public void bindExtraViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
		((CompanyViewHolder) viewHolder).bind(getItems().get(position), pattern);
	}

	/**
	 * View holder for company item.
	 */
	public class CompanyViewHolder extends RecyclerView.ViewHolder {
		private final TextView symbolView;
		private final TextView companyView;

		private final ForegroundColorSpan highlightSpan;

		/**
		 * Item from the last bind; subscribe reads it, so a click acts on the company the card
		 * currently shows.
		 */
		private CompanyItem company;
		/**
		 * Constructor
		 *
		 * @param itemView company item view.
		 */
		public CompanyViewHolder(View itemView) {
			super(itemView);
			symbolView = itemView.findViewById(R.id.symbol);
			companyView = itemView.findViewById(R.id.company);
			ViewUtils.setAccessibility(companyView, R.id.company, "COMPANY");
			int color = ViewUtils.resolveViewColor(itemView, R.attr.primary_text);
			highlightSpan = new ForegroundColorSpan(color);
			itemView.setOnClickListener(new View.OnClickListener() {
                @Override
				public void onClick(View v) {
					subscribe();
				}
            });
		}

		public void bind(CompanyItem item, Pattern p) {
			company = item;
			// This local string shadows the company field; it falls back to the description when
			// the name is null and stays null if both are null.
			String company = item.getCompanyName();
			if (company == null) {
				String description = item.getDescription();
				if (description != null) {
					company = description;
				}
			}
			ConfigItemsHelper.highlight(companyView, company, p, new Object[] {highlightSpan});
			String symbol = item.getSymbol();
			ConfigItemsHelper.highlight(symbolView, ViewUtils.formatSymbol(symbol).toString(), p, new Object[] {highlightSpan});
			ViewUtils.setAccessibilityText(symbolView, symbol, "SYMBOL");
        }

        private void subscribe() {
            getActivity().subscription().startSearch(company.getName(), SearchRequest.SearchMode.NAME, null, SearchRequest.SearchSource.TRADITIONAL);
        }
    }
}

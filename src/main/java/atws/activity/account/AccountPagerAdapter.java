/*
 * Backs the account ViewPager2 with one page per DataType, each page owning an AccountTableAdapter
 * that is created up front and indexed like DataType.VALUES. All adapters after the first share
 * one AccountPageContext: the one passed in, or else the first adapter's. When the pager selects a
 * page, the previous page's adapter is deactivated, the new one gets its saved columns, and the
 * subscription switches to that data type. Each bound page registers a DataSetObserver that
 * rebuilds its error footer and title on every change. The activity calls releaseAdapters when it
 * is destroyed.
 */
package atws.activity.account;

import account.AccountDataReply;

import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import atws.app.R;
import atws.shared.activity.account.AccountPageContext;
import atws.shared.activity.account.AccountTableAdapter;
import atws.shared.activity.account.AccountTableConfig;
import atws.shared.dialog.PredefinedMessages;

import utils.AppLog;

import data.account.type.DataType;

import java.util.List;

/**
 * Pager adapter with one account page per data type.
 */
public class AccountPagerAdapter extends RecyclerView.Adapter {

	/**
	 * Index i holds the adapter for DataType.VALUES[i]; the array is fixed at construction, so the
	 * item count and tab titles follow DataType.VALUES.
	 */
	private AccountTableAdapter[] pageAdapters;
	/**
	 * The last selected page, kept so onPageSelected can deactivate it; attachPager resets it to
	 * 0.
	 */
	private int currentPosition;
	private final AccountActivity activity;
	private AccountPageContext pageContext;

    public AccountPageContext getPageContext() {
		return pageContext;
	}

	public AccountPagerAdapter(AccountActivity activity, AccountPageContext aPageContext) {
		this.activity = activity;
		this.pageContext = aPageContext;
		pageAdapters = new AccountTableAdapter[DataType.VALUES.length];
		for (int idx = 0; idx < pageAdapters.length; idx++) {
			pageAdapters[idx] = new AccountTableAdapter(activity, activity.getWindow().getDecorView(), pageContext, new AccountTableConfig(), R.layout.account_row_new );
			// Adapter 0 gets the incoming context, which may be null; once pageContext is filled
			// from it, every later adapter is built with that same context.
			if (pageContext == null) {
				pageContext = pageAdapters[idx].getPageContext();
			}
		}
	}

	/**
	 * Rebuilds the footer from scratch on each call, and sets the title to the upper-cased type
	 * name, followed by the timestamp when there is one: name abc with timestamp 10:05 gives ABC
	 * 10:05.
	 */
	private void updateFooter(AccountTableAdapter adapter, ListView listView, TextView pageTitle) {
		// add a footer if there are any error messages
		AccountPageContext pageContext = adapter.getPageContext();
		List<AccountDataReply.ErrorMessage> errorMessages = pageContext.getErrorMessages();
		// Looked up in the list, so a footer added earlier is reused rather than added a second
		// time.
		ViewGroup footerContainer = (ViewGroup) listView.findViewById(R.id.account_data_footer_container);
		if (!AppLog.isEmpty(errorMessages)) {
			if (footerContainer == null) {
				footerContainer = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.account_data_footer, null);
				listView.addFooterView(footerContainer);
			} else {
				footerContainer.setVisibility(View.VISIBLE);
			}
			// Old rows are cleared so that a repeated update does not duplicate messages.
			footerContainer.removeAllViews();
			for (AccountDataReply.ErrorMessage errorMessage : errorMessages) {
				TextView titleTextView = (TextView) activity.getLayoutInflater().inflate(R.layout.account_data_footer_item, null);
				String predfMessage = errorMessage.getPredefinedMessageId();
				String displayMessage;
				if (AppLog.isNotEmpty(predfMessage)) {
					// if there's a predefined message use its text
					PredefinedMessages.PredefinedMessage searchedMessage = PredefinedMessages.find(predfMessage);
					// Falls back to the raw message when the predefined id is not found.
					displayMessage = (searchedMessage != null ? searchedMessage.getDisplayText() : errorMessage.getMessage());
				} else {
					// if no predefined message then just use the message
					displayMessage = errorMessage.getMessage();
				}

				titleTextView.setText(displayMessage);
				footerContainer.addView(titleTextView);
			}

		} else {
			// The footer stays attached but hidden, so a later error list reuses it.
			if (footerContainer != null) {
				// remove footer if we have no errors
				footerContainer.setVisibility(View.GONE);
			}
		}
		DataType dataType = pageContext.getDataType();
		if (dataType != null) {
			String title = dataType.getName().toUpperCase();
			String timestamp = pageContext.getTimestamp();
			pageTitle.setText(AppLog.isNotEmpty(timestamp) ? (title + ' ' + timestamp) : title);
		}
	}

	@NonNull
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		View itemView = inflater.inflate(R.layout.account_page, parent, false);
		RecyclerView.ViewHolder holder = new PageViewHolder(itemView);
		return holder;
	}


	@Override
	public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder vh, int i) {
		// The selection is reset each time a page is bound.
		pageAdapters[i].resetSelection();
		PageViewHolder holder = (PageViewHolder) vh;
		holder.bindPage(i);
	}

	@Override
	public int getItemCount() {
		return pageAdapters.length;
	}

	public CharSequence getPageTitle(int pos) {
		return DataType.VALUES[pos].getName();
	}

	/**
	 * A recycled holder remembers the adapter and observer it last bound, so it can unregister
	 * them before it shows another page.
	 */
	private class PageViewHolder extends RecyclerView.ViewHolder {
		private final TextView titleView;
		private final LinearLayout multiColumnContainer;
		private final View singleColumnView;
		private final ViewSwitcher viewSwitcher;
		private final ListView listView;
		private AccountTableAdapter boundAdapter;
		private DataSetObserver boundObserver;

		public PageViewHolder(@NonNull View itemView) {
			super(itemView);
			listView = itemView.findViewById(R.id.account_list);
			titleView = itemView.findViewById(R.id.column_0);
			multiColumnContainer = itemView.findViewById(R.id.column_1_multiple);
			singleColumnView = itemView.findViewById(R.id.column_1);
			viewSwitcher = itemView.findViewById(R.id.viewSwitcher);
		}

		public void bindPage(int position) {
			final AccountTableAdapter adapter = pageAdapters[position];
			titleView.setText(DataType.VALUES[position].getName().toUpperCase());
			listView.setAdapter(adapter);
			DataSetObserver adapterChangeListener = new DataSetObserver() {
				public void onInvalidated() {  updateFooter(adapter, listView, titleView); }
				public void onChanged() { updateFooter(adapter, listView, titleView); }
			};
			if (boundObserver != null) {
				// Without this, a recycled view would still be updated by the page it showed
				// before.
				boundAdapter.unregisterDataSetObserver(boundObserver);
			}
			adapter.registerDataSetObserver(adapterChangeListener);
			boundAdapter = adapter;
			boundObserver = adapterChangeListener;
			adapterChangeListener.onInvalidated();// don't forget to take care about the initial adapter state

			multiColumnContainer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Toggles the column on this page's adapter, then has the activity recompute
					// and save the columns through notifyColumnChange.
					pageAdapters[position].toggleColumn();
					activity.notifyColumnChange();
				}
			});
			adapter.bindColumnSwitcher(viewSwitcher, multiColumnContainer, singleColumnView);

		}
	}


	public void attachPager(ViewPager2 viewPager) {
		viewPager.setAdapter(this);
		viewPager.registerOnPageChangeCallback(new PageChangeListener());
		currentPosition = 0;
	}

	/**
	 * Deactivates the page left and switches the subscription to the data type of the selected page.
	 */
	private class PageChangeListener extends ViewPager2.OnPageChangeCallback {
		@Override
		public void onPageSelected(int position) {
			// currentPosition still names the page being left here; it is updated only at the end.
			pageAdapters[currentPosition].deactivate();

			AccountTableAdapter currentAdapter = pageAdapters[position];

			DataType dataType = DataType.VALUES[position];
			
			AccountSubscription typedActivity = (AccountSubscription) activity.getSubscription();
			// Columns are set before the data type switches and the adapter rebinds, so the rebind
			// uses the saved column set for that type.
			currentAdapter.setColumns(typedActivity.getColumns(dataType));

			typedActivity.setDataType(dataType);
			currentAdapter.rebind();

			currentPosition = position;
		}
	}

	public AccountTableAdapter getAdapterAt(int position) {
		return pageAdapters[position];
	}

	public void releaseAdapters() {
		// Releases every page adapter; called from AccountActivity.onDestroy.
		for (int idx = 0; idx < pageAdapters.length; ++idx) {
			pageAdapters[idx].release();
		}
	}
}

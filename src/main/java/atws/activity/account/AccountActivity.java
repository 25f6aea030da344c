/*
 * Hosts the account screen: a pager with one table page per data type, an account chooser and a
 * sub-allocation chooser above it, and a page configuration menu. onCreateGuarded builds the pager
 * adapter and both choosers. It reuses the subscription found by locateSubscription(), or creates
 * one bound to the pager's page context when none is found, and then listens on that context so
 * data updates reach the current page's pending adapter on the UI thread. Most table work goes
 * through accountAdapter(), the adapter of the page the pager shows now, so column changes,
 * account switching and rebinding follow the visible page. The config menu items are built once
 * and cached.
 */
package atws.activity.account;

import account.Account;
import account.AccountListener;
import account.AccountManager;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager2.widget.ViewPager2;

import atws.activity.base.ActivityHost;
import atws.activity.base.PortfolioDataHost;
import atws.app.AppInstance;
import atws.app.R;
import atws.app.SubscriptionKeys;
import atws.config.ConfigItemsHelper;
import atws.shared.activity.account.AccountPageContext;
import atws.shared.activity.account.AccountTableAdapter;
import atws.shared.activity.account.PendingAccountAdapter;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.PortfolioViewportHost;
import atws.shared.activity.config.ConfigItem;
import atws.shared.activity.config.ConfigItemsHost;
import atws.shared.activity.config.PageConfigurationDialog;
import atws.shared.app.AccountInfo;
import atws.shared.resources.ResourceStrings;
import atws.shared.sso.SsoAuthenticator;
import atws.shared.ui.component.AccountChoicerView;
import atws.shared.ui.component.AccountChooserAdapter;
import atws.shared.ui.component.SubAllocationChooserView;
import atws.shared.ui.component.ToggleSelector;
import atws.shared.ui.table.TableAdapterBase;
import atws.shared.ui.table.TableModelAdapter;
import atws.shared.util.ViewUtils;
import atws.ui.table.TableListActivity;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import utils.SplitResult;

import app.control.AllowedFeatures;
import app.control.Control;

import data.account.type.DataType;
import data.account.type.DataTypeSource;

import callback.ActivityCallback;

import java.util.ArrayList;
import java.util.List;

public class AccountActivity 
	extends TableListActivity<AccountSubscription> 
	implements ActivityHost, PortfolioDataHost,
		PortfolioViewportHost, ConfigItemsHost, ToggleSelector.Listener<String>
{

	/**
	 * Found by locateSubscription() or, when that gives null, created in onCreateGuarded with the
	 * pager adapter's page context; the pager reads it back through getSubscription().
	 */
	private AccountSubscription m_subscription;
	/**
	 * The open Switch To dialog, kept so its item click and onDestroy can dismiss it; null while
	 * none is shown.
	 */
	private Dialog m_switchToDialog;
	private ViewPager2 m_viewPager;
	private AccountPagerAdapter m_pageAdapter;
	/**
	 * Built lazily by configItemsList() and reused on every later call.
	 */
	private List<ConfigItem<? extends Object>> m_pageConfigContexts;
	private AccountChooserAdapter m_accountChooser;
	private AccountChooserAdapter m_subAllocationChooser;
	/**
	 * Time in milliseconds of the last accepted Manage click, used to drop repeated clicks that
	 * come within 3000 ms of it.
	 */
	private long m_lastTimeOpenBrowser;

	@Override
	protected int customTitleLayoutId() {
		// customTitleLayoutId, isNavigationRoot, isTransparent and onNavMenuClick all branch on
		// fromNavMenu(): opened from the nav menu, the page is a navigation root with the 3-dot
		// title; otherwise it is transparent and gets the back/search title.
		return fromNavMenu() ? R.layout.window_title_privacy_3dot : R.layout.window_title_privacy_back_search_3dot;
	}

	@Override
	public BaseSubscription.SubscriptionKey createSubscriptionKey() {
        return SubscriptionKeys.ACCOUNT;
    }

	@Override
	protected BaseSubscription<?> getSubscription() {
		return m_subscription;
	}

	@Override
	protected TableModelAdapter adapter() {
		return accountAdapter();
	}

	@Override
	public boolean isNavigationRoot() {
		return fromNavMenu();
	}

	@Override
	protected boolean isTransparent() {
		return !fromNavMenu();
	}

	@Override
	public void onNavMenuClick(View v) {
		if (!fromNavMenu()) {
			// Outside the nav menu, the nav button acts as back.
			onBackPressed();
			return;
		}
		super.onNavMenuClick(v);
	}

	private AccountTableAdapter accountAdapter() {
		// Relies on m_viewPager and m_pageAdapter, so it can only be called after onCreateGuarded
		// has set them.
		return m_pageAdapter.getAdapterAt(m_viewPager.getCurrentItem());
	}


	@Override
	protected void onCreateGuarded(Bundle savedInstanceState) {
		m_subscription = locateSubscription();
		// When this is null, the pager adapter falls back to the page context of its first table
		// adapter.
		AccountPageContext dataTypeCtx = m_subscription == null ? null : locateSubscription().getPageContext();
		setContentView(R.layout.account_fl);
		m_viewPager = findViewById(R.id.viewPager);
		m_pageAdapter = new AccountPagerAdapter(this, dataTypeCtx);
		// attachPager sets this adapter on the pager, registers the page-change callback and
		// resets the current position to 0.
		m_pageAdapter.attachPager(m_viewPager);
		
		TabLayout tabLayout = findViewById(R.id.tabLayout);
		// One tab per data type, titled with the data type name that the pager adapter gives for
		// that position.
		new TabLayoutMediator(tabLayout, m_viewPager, (tab, position) -> tab.setText(m_pageAdapter.getPageTitle(position))).attach();

		// Either the located subscription's context or the one the pager adapter took from its
		// first table adapter; it seeds a new subscription and receives the data listener.
		AccountPageContext pageContext = m_pageAdapter.getPageContext();

		m_accountChooser = AccountChooserAdapter
				.create(this, true, !AccountActivity.displayAccLabelForSingleUser());
		ViewGroup accountHeader = findViewById(R.id.account_selector_container);
		m_accountChooser.attach(accountHeader);
		
		m_subAllocationChooser = AccountChooserAdapter
				.create(this, R.layout.suballocation_selector, false, true, null, true);
		ViewGroup suballocationHeader = findViewById(R.id.subAllocation_selector_container);
		m_subAllocationChooser.attach(suballocationHeader);
		

		// A new subscription is made only when none was located.
		if (m_subscription == null) {
			m_subscription = new AccountSubscription(createSubscriptionKey(), pageContext);
		}

		// onDestroy removes this listener again through m_subscription.getPageContext().
		pageContext.addListener(m_accountDataTypeChangeListener);
	}
	
	/**
	 * True only when the on-demand account list is allowed, the allocation holder has loaded, and
	 * there are allocation groups or profiles or the selected account is an allocation account;
	 * false in every other case, including before loading.
	 */
	private static boolean displayAccLabelForSingleUser(){
		Control control = Control.getInstance();
		AccountManager alloc = Control.getInstance().getAllocationHolder();
		boolean displayAccLabelForSingleUser = false;
		if (control.getReadOnlyState().isAllowOnDemandAccountList() && alloc.isLoaded()) {
			displayAccLabelForSingleUser = alloc.hasAllocationGroups() 
					|| alloc.hasAllocationProfiles() 
					|| alloc.isAllocationAccount(control.getSelectedAccount());
		}
		return displayAccLabelForSingleUser;
	}

	@Override
	protected void onResumeGuarded() {
		// Both choosers are resumed before the base class resumes, and onPause pauses them before
		// the base class pauses.
		m_accountChooser.resume();
		m_subAllocationChooser.resume();
		super.onResumeGuarded();
	}

	@Override
	protected void onPause() {
		m_accountChooser.pause();
		m_subAllocationChooser.pause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// The base class is destroyed first; then the Switch To dialog is dismissed, every page
		// adapter is released and the data listener is removed, each step guarded against null.
		super.onDestroy();
		if (m_switchToDialog != null) {
			m_switchToDialog.dismiss();
			m_switchToDialog = null;
		}
		if (m_pageAdapter != null) {
			m_pageAdapter.releaseAdapters();
		}
		AccountPageContext dataTypeCtx = m_subscription == null ? null : m_subscription.getPageContext();
		if (dataTypeCtx != null) {
			dataTypeCtx.removeListener(m_accountDataTypeChangeListener);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		super.onPrepareDialog(id, dialog, args);
		// As the cast shows, 82 is the page configuration dialog's id: Manage is enabled according
		// to the app instance flag, and Switch To only when the current page lists more than one
		// account.
		if (id == 82) {
			PageConfigurationDialog configDialog = (PageConfigurationDialog) dialog;
			ArrayList<Pair> itemsState = new ArrayList<>();
			itemsState.add(new Pair(ResourceStrings.getString(R.string.MANAGE), Boolean.valueOf(AppInstance.instance().isManageAccountEnabled())));
			itemsState.add(new Pair(ResourceStrings.getString(R.string.SWITCH_TO), Boolean.valueOf(accountAdapter().getPageContext().getAccounts().size() > 1)));
			configDialog.updateItemsState(itemsState);
		}
	}

	@Override
	public void bindTable(ListView listView, TableAdapterBase adapter) {
		// Only the adapter is rebound; the list view argument is not used here, because each pager
		// page sets its own list adapter.
		adapter.rebind();
	}
	
	
	
	/**
	 * Linear search of DataType.VALUES for an exact, case-sensitive name match; returns null when
	 * no name matches.
	 */
	private static DataType findById(String field) {
		for (DataType type: DataType.VALUES) {
			if (type.getName().equals(field)) {
				return type;
			}
		}
		return null;
	}

	@Override
	public void bindTable() {
		bindTable(getList(), adapter());
	}

	protected void notifyColumnChange() {
		// The columns are recomputed, then saved to the subscription, and only then are listeners
		// notified, so observers see the saved set. Called after a page's column toggle and after
		// Switch To.
		AccountTableAdapter adapter = accountAdapter();
		adapter.updateColumns();
		m_subscription.saveColumns(adapter.getColumns());
		adapter.notifyColumnsChanged();
	}
	
	public void addSubAllocationListener(AccountListener accountListener, Account acctToSelect) {
		// Registers the listener on the sub-allocation chooser's view, preselects the given
		// account and syncs the chooser's adapter with that selection.
		AccountChoicerView acctChoicer = m_subAllocationChooser.getChoicerView();
		acctChoicer.addAccounListener(accountListener);
		acctChoicer.selectedAccount(acctToSelect);
		acctChoicer.updateAdapterSelection();
	}
	
	public void updateSubAllocationChooser(){
		// The account chooser is refreshed only when the single-user account label applies; both
		// refreshes are posted through AccountInfo.post rather than run inline.
		if(AccountActivity.displayAccLabelForSingleUser()){
			AccountInfo.post(new Runnable() {
				@Override
				public void run() {
					m_accountChooser.refresh();
				}
			});
		}
		if(m_subAllocationChooser!=null){
			final SubAllocationChooserView view = (SubAllocationChooserView) m_subAllocationChooser.getChoicerView();
			AccountInfo.post(new Runnable() {
				@Override
				public void run() {
					view.updateAdapter();
				}
			});
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		// 157 is the privacy-mode dialog that the Manage action shows; confirming it starts the
		// account management SSO action.
		if (id == 157) {
			return ViewUtils.createPrivacyModeDialog(this, new Runnable() {
				@Override
				public void run() {
					SsoAuthenticator.startAction(ActivityCallback.ACCOUNT_MANAGEMENT, true);
				}
			});
		}
		return super.onCreateDialog(id, args);
	}

	/**
	 * Data-type changes are ignored here. Page switches reach the subscription through the pager's
	 * page-change callback and through onToggle.
	 */
	private final DataTypeSource.Listener m_accountDataTypeChangeListener = new DataTypeSource.Listener() {

		@Override
		public void onDataTypeChanged(DataType dataType) {
		}

		@Override
		public void onDataUpdate(boolean showAnimation) {
			// The pending adapter is taken from the page that is current when the callback fires,
			// and nothing is posted when it is null. The data type is read inside the runnable on
			// the UI thread, so it is the subscription's type at that moment.
			final PendingAccountAdapter adapter = accountAdapter().getPendingAdapter();
			if (adapter != null) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						adapter.update(m_subscription.getPageContext().getDataType(), showAnimation);
					}
				});
			}
		}
	};

	/**
	 * Switches the subscription to the data type with the toggled id.
	 */
	@Override
	public void onToggle(String item) {
		DataType dataType = findById(item);
		// The current page's pending adapter is refreshed without animation before the
		// subscription switches type; findById gives null for an unknown name, and that value goes
		// to setDataType.
		m_accountDataTypeChangeListener.onDataUpdate(false);
		m_subscription.setDataType(dataType);
	}

	@Override
	public List<ConfigItem<? extends Object>> configItemsList() {
		// Built once, so later calls return the same items; per-open enabled states are applied in
		// onPrepareDialog instead.
		if (m_pageConfigContexts == null) {
			m_pageConfigContexts = new ArrayList<ConfigItem<? extends Object>>();
			// In CN builds the Manage item is left out, so Switch To becomes the first item.
			if (!AllowedFeatures.isCnBuild()) {
				Runnable startManageAction = new Runnable() {
					public void run() {
						// Example: a click at 10000 is accepted and stored; one at 12500 fails
						// 10000 < 9500 and is dropped; one at 13001 passes 10000 < 10001.
						long currentTimeMillis = System.currentTimeMillis();
						// ignore repeated clicks within 3 seconds
						if (m_lastTimeOpenBrowser < currentTimeMillis - 3000) {
							m_lastTimeOpenBrowser = currentTimeMillis;
							// In privacy mode, dialog 157 asks first instead of starting the
							// action directly.
							if (privacyMode()) {
								showDialog(157);
							} else {
								SsoAuthenticator.startAction(ActivityCallback.ACCOUNT_MANAGEMENT, true);
							}
						}
					}
				};
				ConfigItem<Object> manage = new ConfigItem<Object>(ResourceStrings.getString(R.string.MANAGE),
						ConfigItem.Kind.ACTION, startManageAction, null, "Manage");
				m_pageConfigContexts.add(manage);
			}

			final Runnable startManageAction2 = new Runnable() {
				public void run() {
					AlertDialog.Builder builder = ViewUtils.createDialogBuilder(AccountActivity.this);
					builder.setCancelable(true).setTitle(ResourceStrings.getString(R.string.SWITCH_TO));
					// Captured once so the click handler maps the chosen index back to the same
					// list the dialog shows.
					final SplitResult accounts = accountAdapter().getPageContext().getAccounts();
					builder.setSingleChoiceItems(accounts.getItems(),
							accountAdapter().getSelectedAccountIndex(), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									String accountId = accounts.getItem(which);
									// The id is upper-cased before selection, and the columns are
									// then recomputed and saved. The dialog is dismissed and the
									// field cleared, so onDestroy does not dismiss it again.
									accountAdapter().selectAccount(accountId.toUpperCase());
									notifyColumnChange();
									m_switchToDialog.dismiss();
									m_switchToDialog = null;
								}
							});
					m_switchToDialog = builder.create();
					m_switchToDialog.setCanceledOnTouchOutside(true);
					m_switchToDialog.show();
				}
			};
			ConfigItem<Object> manage = new ConfigItem<Object>(ResourceStrings.getString(R.string.SWITCH_TO),
					ConfigItem.Kind.ACTION, startManageAction2, null, "SwitchTo");
			m_pageConfigContexts.add(manage);

			// The remaining groups follow in a fixed order: display items, one toggle item,
			// settings, a separator, then feedback items.
			ConfigItemsHelper.addDisplayItems(this, m_pageConfigContexts);
			ConfigItemsHelper.addToggleItem(this, m_pageConfigContexts, "clsacsh");
			ConfigItemsHelper.addSettingsItems(this, m_pageConfigContexts);
			m_pageConfigContexts.add(new ConfigItem<Object>(ConfigItem.Kind.SEPARATOR));
			ConfigItemsHelper.addFeedbackItems(this, m_pageConfigContexts);
		}

		return m_pageConfigContexts;
	}

	public Context context() {
		return this;
	}

	@Override
	protected int listId() {
		return R.id.account_list;
	}

	@Override
	protected boolean supportsTheming() {
		return true;
	}
	
}

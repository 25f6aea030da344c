/*
 * Loads the currency balances for the selected trading account and hands them to the
 * close-currencies screen through a DataCallback taken from its fragment. Starting data registers
 * an account listener and, only for a trading account, requests the currency map from the shared
 * repository, toggling the loading state around the request. Stopping cancels the request and
 * removes the listener. The callback exists only between activity start and stop, so every use is
 * null-checked, and a response arriving without a callback only updates currencyList.
 */
package atws.activity.converter;

import account.Account;
import account.AccountListener;

import android.app.Activity;

import utils.AppLog;

import atws.activity.base.ActivityListener;
import atws.shared.activity.base.BaseSubscription;

import app.control.Control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import currency.CurrencyEntry;
import currency.CurrencyRepository;

public class CloseCurrenciesController extends BaseSubscription {

    /**
     * Starts empty and is replaced, not modified, when a load succeeds; isEmptyOrUnsupported reads
     * it.
     */
    private List<CurrencyEntry> currencyList = new ArrayList<>();
    /**
     * Null means no saved selection; it is cleared on account change and on activity destroy.
     */
    private List<CurrencyEntry> selectedCurrencies;

    CloseCurrenciesController(SubscriptionKey subscriptionKey) {
        super(subscriptionKey);
    }

    public List<CurrencyEntry> getCurrencyList() {
        return currencyList;
    }

    public List<CurrencyEntry> getSelectedCurrencies() {
        return selectedCurrencies;
    }

    public void setSelectedCurrencies(List<CurrencyEntry> selectedCurrencies) {
        this.selectedCurrencies = selectedCurrencies;
    }

    private DataCallback dataCallback;

    public interface DataCallback {
        void onDataLoaded();
        void onAccountSelected(Account selectedAccount);
        void setLoading(boolean loading);
    }

    @Override
    protected void onListenerAdded(final ActivityListener listener) {
    }

    @Override
    protected void onListenerRemoved(final ActivityListener listener) {
    }

    @Override
    protected void onActivityStart(Activity activity) {
        attachActivity((CloseCurrenciesActivity) activity);
    }

    /**
     * If the subscription already has data when the activity starts, the fragment is told at once,
     * because a load may have finished while no callback was attached.
     */
    protected void attachActivity(CloseCurrenciesActivity activity) {
        CloseCurrenciesFragment fragment = activity.fragment();
        if (fragment != null) {
            this.dataCallback = fragment.dataCallback();
            if (isSubscribed()) {
                dataCallback.onDataLoaded();
            }
        }
    }

    @Override
    protected void onActivityStop(Activity activity) {
        detachActivity((CloseCurrenciesActivity) activity);
    }

    /**
     * Clearing the callback keeps load results from reaching a stopped fragment; currencyList
     * still receives them.
     */
    protected void detachActivity(CloseCurrenciesActivity activity) {
        this.dataCallback = null;
    }

    @Override
    protected void onDataStart() {
        // Registered before the account check, so account changes are heard even when the current
        // account is not a trading account.
        Control.getInstance().addAccountListener(accountListener);
        Account selectedAccount = Control.getInstance().getSelectedAccount();

        CloseCurrenciesActivity activity = (CloseCurrenciesActivity) getActivity();
        if (activity != null) {
            CloseCurrenciesFragment fragment = activity.fragment();
            if (fragment != null) {
                fragment.refreshViewsVisibility();
            }
        }

        // A missing or non-trading account skips the request and leaves the previous currencyList
        // in place.
        boolean isRegularAccount = selectedAccount != null && selectedAccount.isTradingAccount();
        if (isRegularAccount) {
            setAccount(selectedAccount);
            if (dataCallback != null) {
                dataCallback.setLoading(true);
            }
            CurrencyRepository.repository.request(new CurrencyRepository.CurrencyLoadListener() {
                @Override
                public void onLoaded(Map<String, CurrencyEntry> map) {
                    // Raw copy of the map values, in the map's iteration order.
                    currencyList = new ArrayList(map.values());
                    if (dataCallback != null) {
                        dataCallback.onDataLoaded();
                        dataCallback.setLoading(false);
                    }
                }

                @Override
                public void onError(String  error) {
                    AppLog.error("currency data failed to retrieve");
                    if (dataCallback != null) {
                        dataCallback.setLoading(false);
                    }
                }
            });
        }
    }

    @Override
    protected void onDataStop() {
        Control.getInstance().removeAccountListener(accountListener);
        // Cancels the pending repository request, so its outcome does not arrive after data has
        // stopped.
        CurrencyRepository.repository.cancelRequest();
    }

    @Override
    protected void onActivityDestroy(Activity activity) {
        onActivityDestroy((CloseCurrenciesActivity) activity);
    }

    /**
     * Drops the saved selection before the base teardown.
     */
    protected void onActivityDestroy(CloseCurrenciesActivity activity) {
        selectedCurrencies = null;
        super.onActivityDestroy(activity);
    }

    /**
     * True when there is nothing to close: no currencies, or exactly one that is the base
     * currency. Two or more always give false. The list is read once into a local so a reload
     * replacing currencyList cannot change it between size and get.
     */
    public boolean isEmptyOrUnsupported() {
        final List<CurrencyEntry> currentCurrencyList = currencyList;
        int currencyCount = currentCurrencyList.size();
        if (currencyCount == 0) {
            return true;
        } else if (currencyCount > 1) {
            return false;
        }
        return currentCurrencyList.get(0).isBaseCurrency();
    }

    private AccountListener accountListener = new AccountListener() {
        @Override
        public void accountSelected(Account account) {
            // After clearing the selection and notifying the fragment, resubscribe restarts data
            // for the new account.
            selectedCurrencies = null; // reset previous selection on account change
            if (dataCallback != null) {
                dataCallback.onAccountSelected(account);
            }
            resubscribe();
        }
    };
}

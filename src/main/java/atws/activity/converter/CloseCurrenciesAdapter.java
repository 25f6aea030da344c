/*
 * Feeds a selectable list of non-base currencies that hold a balance. The list has one info row,
 * then the supported currencies, then a header row and the unsupported currencies, but the header
 * appears only when unsupported currencies exist. setCurrencies splits and sorts the input into
 * two lists, and getItemCount, getItemData, indexOfCurrency and getItemViewType all map those
 * lists onto positions with the same offsets, so a layout change must keep all four in step. Flag
 * bitmaps are queued when currencies are set, and a cache listener refreshes the list as files
 * arrive until unregisterListener is called.
 */
package atws.activity.converter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import utils.LocaleConfig;

import atws.app.R;
import atws.shared.resources.ResourceStrings;
import atws.shared.cache.BitmapCache;
import atws.shared.ui.BaseListAdapter;
import atws.shared.ui.SelectionAdapter;

import remotefile.RemoteFileLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import currency.CurrencyEntry;
import currency.CurrencyInfo;

public class CloseCurrenciesAdapter extends BaseListAdapter {

    private final LayoutInflater inflater;

    /**
     * Both lists are cleared and refilled by setCurrencies; supported entries occupy the positions
     * after the info row, and unsupported entries follow the header.
     */
    private ArrayList<CurrencyEntry> supportedCurrencies;
    private ArrayList<CurrencyEntry> unsupportedCurrencies;

    /**
     * Rebinds every row whenever the bitmap cache reports a new file, so flags that load after a
     * row was bound still get shown. It is registered in the constructor and removed only by
     * unregisterListener.
     */
    private final RemoteFileLoader.NewFileListener fileListener = new RemoteFileLoader.NewFileListener() {
        @Override
        public void onNewFile(String fileName, String path) {
            notifyDataSetChanged();
        }
    };

    public CloseCurrenciesAdapter(Context context) {
        super(0, Integer.MAX_VALUE);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        supportedCurrencies = new ArrayList<>();
        unsupportedCurrencies = new ArrayList<>();
        BitmapCache.getInstance().addListener(fileListener);
    }

    @Override
    public int getItemCount() {
        // Both lists plus the info row, plus a header row only when at least one unsupported
        // currency exists. Example: 3 supported and 2 unsupported give 3 + 2 + 2 = 7 rows; 3
        // supported and none unsupported give 3 + 0 + 1 = 4.
        return supportedCurrencies.size() + unsupportedCurrencies.size() + (unsupportedCurrencies.isEmpty() ? 1 : 2);
    }

    @Override
    protected CurrencyEntry getItemData(int position) {
        position -= 1; // info item
        if (position < 0) {
            return null;
        } else if (position < supportedCurrencies.size()) {
            return supportedCurrencies.get(position);
        } else {
            position -= supportedCurrencies.size();
            position -= 1; // header item
            if (position < 0) {
                return null;
            } else if (position < unsupportedCurrencies.size()) {
                return unsupportedCurrencies.get(position);
            } else {
                return null;
            }
        }
    }

    @Override
    public int positionOf(Object item) {
        return indexOfCurrency((CurrencyEntry) item);
    }

    /**
     * Inverse of getItemData. A supported index gets one added for the info row, and an
     * unsupported index gets the supported count plus two added. An entry in neither list gives
     * -1. Lookup uses indexOf, so matching depends on CurrencyEntry.equals.
     */
    public int indexOfCurrency(CurrencyEntry currencyEntry) {
        int index = supportedCurrencies.indexOf(currencyEntry);
        if (index > -1) {
            return index + 1; // info item
        } else {
            index = unsupportedCurrencies.indexOf(currencyEntry);
            if (index > -1) {
                return supportedCurrencies.size() + 1 + 1 + index; // info item, header item
            } else {
                return -1;
            }
        }
    }

    /**
     * Codes are 0 info, 1 header, 2 supported (checkable) and 3 unsupported; they must match the
     * cases in createItemViewHolder.
     */
    @Override
    public int getItemViewType(int position) {
        // Checked first because getItemData also returns null for position 0, which would otherwise
        // count as the header.
        if (position == 0) { // info item
            return 0;
        }
        CurrencyEntry currencyEntry = getItemData(position);
        // Past position 0, the only null within getItemCount is the header row.
        if (currencyEntry == null) { // header item
            return 1;
        }

        if (!currencyEntry.isUnsupported()) { // supported currency item
            return 2;
        } else { // unsupported currency item
            return 3;
        }
    }

    @Override
    public BaseListAdapter.BaseViewHolder createItemViewHolder(final ViewGroup parent, final int viewType) {

        BaseViewHolder holder;
        // Each type gets its own holder, and an unknown type throws instead of producing a
        // mismatched row.
        switch (viewType) {
            case 0:
                holder = new InfoViewHolder(parent, inflater, this);
                break;
            case 1:
                holder = new CloseCurrenciesAdapter.UnsupportedHeaderViewHolder(parent, inflater, this);
                break;
            case 2:
                holder = new CloseCurrenciesAdapter.CheckableCurrencyViewHolder(parent, inflater, this, R.layout.close_currency_supported_row);
                break;
            case 3:
                holder = new CloseCurrenciesAdapter.CurrencyViewHolder(parent, inflater, this, R.layout.close_currency_unsupported_row);
                break;
            default:
                throw new IllegalArgumentException("CloseCurrenciesAdapter.onCreateViewHolder() is called with an unknown viewType = " + viewType);
        }

        return holder;
    }

    /**
     * Keeps only entries that are not the base currency and have a balance, splits them by
     * isUnsupported, and sorts each list by CurrencyEntry's natural order.
     */
    public void setCurrencies(final List<CurrencyEntry> currencies) {
        supportedCurrencies.clear();
        unsupportedCurrencies.clear();
        for (CurrencyEntry entry : currencies) {
            if (!entry.isBaseCurrency() && entry.hasBalance()) {
                if (entry.isUnsupported()) {
                    unsupportedCurrencies.add(entry);
                } else {
                    supportedCurrencies.add(entry);
                }
            }
        }

        Collections.sort(supportedCurrencies);
        Collections.sort(unsupportedCurrencies);

        // Flag loads are queued for every input currency, including those filtered out above;
        // results come back through fileListener.
        for (CurrencyEntry currencyEntry : currencies) {
            BitmapCache.getInstance().enqueueLoad(BitmapCache.pngFileName(currencyEntry.getCurrency()));
        }

        // Full refresh, because both list sizes and every position offset may have changed.
        notifyDataSetChanged();
    }

    /**
     * Returns null when the base adapter has no selection. Otherwise it returns a copy of the
     * selected items without null or unsupported entries, walking backwards so each removal does
     * not shift indices still to be checked.
     */
    public ArrayList<CurrencyEntry> getSelectedCurrencies() {
        if (getSelectedItems() == null) {
            return null;
        }

        ArrayList<CurrencyEntry> selectedList = new ArrayList<>(getSelectedItems());
        for (int i = selectedList.size() - 1; i >= 0; i--) {
            if (selectedList.get(i) == null || selectedList.get(i).isUnsupported()) {
                selectedList.remove(i);
            }
        }
        return selectedList;
    }

    /**
     * Toggles select-all. If every supported currency is already selected, the selection is
     * cleared and false is returned. Otherwise the selection is cleared and then set to all
     * supported currencies, and true is returned.
     */
    public boolean saveSelection() {
        if (hasAllSelectedItems()) {
            setSelectedItems((List) null);
            return false;
        } else {
            setSelectedItems((List) null);
            setSelectedItems(supportedCurrencies);
            return true;
        }
    }

    public boolean hasAllSelectedItems() {
        // True only when a selection exists and covers every supported currency. With no supported
        // currencies, any non-null selection counts, since containsAll of an empty list is true.
        return getSelectedItems() != null && getSelectedItems().containsAll(supportedCurrencies);
    }

    /**
     * Removes fileListener from the shared bitmap cache singleton it was added to in the
     * constructor, so the cache stops refreshing this adapter.
     */
    public void unregisterListener() {
        BitmapCache.getInstance().removeListener(fileListener);
    }

    /**
     * Supported-currency row whose checkbox mirrors selection: bindCurrency copies the item view's
     * activated state, and setSelectedState sets the box directly when selection changes.
     */
    public static class CheckableCurrencyViewHolder extends CloseCurrenciesAdapter.CurrencyViewHolder {
        private CheckBox checkBox = (CheckBox) itemView.findViewById(R.id.checkbox);

        public CheckableCurrencyViewHolder(ViewGroup parent, LayoutInflater inflater, SelectionAdapter adapter, int layoutResId) {
            super(parent, inflater, adapter, layoutResId);
        }

        @Override
        public void bind(Object item) {
            bindCurrency((CurrencyEntry)item);
        }

        @Override
        public void bindCurrency(CurrencyEntry data) {
            super.bindCurrency(data);
            // Reading the activated state here makes a rebound row show its current selection
            // rather than the previous one.
            checkBox.setChecked(itemView.isActivated());
        }

        @Override
        public void setSelectedState(boolean checked) {
            super.setSelectedState(checked);
            checkBox.setChecked(checked);
        }
    }

    /**
     * Row showing flag, currency code and balance; unsupported currencies use it directly, without
     * a checkbox.
     */
    public static class CurrencyViewHolder extends BaseListAdapter.BaseViewHolder {
        private ImageView flagImage = (ImageView) itemView.findViewById(R.id.flag);
        private TextView nameText = (TextView) itemView.findViewById(R.id.currency_name);
        private TextView balanceText = (TextView) itemView.findViewById(R.id.balance);

        public CurrencyViewHolder(ViewGroup parent, LayoutInflater inflater, SelectionAdapter adapter, int layoutResId) {
            super(inflater.inflate(layoutResId, parent, false), adapter);
        }

        @Override
        public void bind(Object item) {
            bindCurrency((CurrencyEntry)item);
        }

        public void bindCurrency(CurrencyEntry data) {
            String fileName = BitmapCache.pngFileName(data.getCurrency());
            // The request carries the flag view's hash code, and the bitmap is delivered through
            // setImageBitmap on that view.
            BitmapCache.getInstance().loadBitmap(fileName, flagImage.hashCode(), flagImage::setImageBitmap);
            nameText.setText(data.getCurrency());
            // Two decimals in LocaleConfig.LOCALE, e.g. a balance of 1234.5 prints as 1234.50 with
            // that locale's decimal separator.
            balanceText.setText(String.format(LocaleConfig.LOCALE, "%.2f", data.getBalance()));
        }
    }

    /**
     * Reuses the info row layout as the header above unsupported currencies, showing the body text
     * that the info row hides.
     */
    public static class UnsupportedHeaderViewHolder extends InfoViewHolder {
        public UnsupportedHeaderViewHolder(ViewGroup parent, LayoutInflater inflater, SelectionAdapter adapter) {
            super(parent, inflater, adapter);
        }

        @Override
        public void bind(Object item) {
            // The item is null for this position; the cast accepts null and bindInfo does not read
            // it.
            bindInfo((CurrencyEntry) item);
        }

        @Override
        public void bindInfo(CurrencyEntry data) {
            titleView.setText(R.string.UNSUPPORTED_CURRENCIES);
            textView.setVisibility(View.VISIBLE);
            final Object currentyDescription = CurrencyInfo.instance.getDescription();
            // The info text is formatted with the description taken from CurrencyInfo.instance.
            textView.setText(ResourceStrings.getString(R.string.UNSUPPORTED_CURRENCIES_INFO, new Object[]{currentyDescription}));
        }
    }

    /**
     * Top row with a fixed title. Each bind sets the body's visibility explicitly: this class
     * hides it, and the header subclass shows it.
     */
    public static class InfoViewHolder extends BaseListAdapter.BaseViewHolder {
        protected TextView titleView = (TextView) itemView.findViewById(R.id.title);
        protected TextView textView = (TextView) itemView.findViewById(R.id.text);

        public InfoViewHolder(ViewGroup parent, LayoutInflater inflater, SelectionAdapter adapter) {
            super(inflater.inflate(R.layout.close_currency_info_row, parent, false), adapter);
        }

        @Override
        public void bind(Object item) {
            // Also receives null here, since getItemData returns null for the info row.
            bindInfo((CurrencyEntry)item);
        }

        public void bindInfo(CurrencyEntry data) {
            titleView.setText(R.string.SELECT_CURRENCIES);
            textView.setVisibility(View.GONE);
        }
    }
}

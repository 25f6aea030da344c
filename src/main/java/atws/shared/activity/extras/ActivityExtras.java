/*
 * Carries the contract a screen is opened for through an intent and derives related objects from
 * it. The constructors normalise link-style input into a ContractDetails, and getSearchItem and
 * getContractInfo2 build their objects lazily from those fields when none was given. writeToParcel
 * and CREATOR must keep the same field order: eleven strings for the main constructor, then the
 * search item as JSON and the contract info as a Serializable.
 */
package atws.shared.activity.extras;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import columns.ColumnRow;
import model.ActivityModel;
import contract.ContractInfo2;
import search.result.SearchResultItem;
import utils.AppLog;

/**
 * The contract a screen is opened for, passed in its intent under EXTRA_KEY.
 */
public class ActivityExtras implements Parcelable {
    public static final String EXTRA_KEY = "atws.contractdetails.data";

    /**
     * Stored as given, "conid@exchange"; getConid and getConidExchange both return it, and
     * getConidEx wraps it in an ActivityModel, or gives null when it is null.
     */
    private final String m_conidExchange;
    private final ContractDetails m_contract;
    private final String m_companyName;
    private final String m_symbolText;
    private final String m_currencySymbol;
    /**
     * Set by the item constructors or by unparcelling, otherwise built on the first getSearchItem;
     * written into the parcel only once set.
     */
    private SearchResultItem m_searchItem;
    private ContractInfo2 m_contractInfo2;
    private ColumnRow m_recordData;

    /**
     * A link to a contract's details (a comparable bond's, a web app's) names only the contract id, its sec type 4th and its
     * symbol 7th.
     *
     * @param conidExchange  the contract id with its exchange ("conid@exchange")
     * @param symbolText     the symbol as shown to the user
     */
    public ActivityExtras(String conidExchange, String symbol, String exchange, String currency, String companyName, String symbolText,
                          String localSymbol, String tradingClass, String secType, String currencySymbol, String description) {
        // Input counts as a link only when both symbol and secType are null. For a link,
        // localSymbol becomes the symbol and currency the sec type, while the currency and local
        // symbol fields stay null: (conid, null, exch, "BOND", ..., "XYZ", ..., null, ...) gives
        // symbol "XYZ" and sec type "BOND".
        boolean link = symbol == null && secType == null;
        m_conidExchange = conidExchange;
        m_contract = new ContractDetails(link ? localSymbol : symbol, exchange, link ? currency : secType, link ? null : currency,
                link ? null : localSymbol, tradingClass, description);
        m_companyName = companyName;
        m_symbolText = symbolText;
        m_currencySymbol = currencySymbol;
    }

    /** A row (a list's, a position's) without its company's name is named by its description, as the quote names it. */
    public ActivityExtras(SearchResultItem item) {
        // The item's symbol serves as both symbol and shown symbol and its sec type goes in as
        // given, so unless both are null the non-link branch applies; currency, local symbol and
        // trading class stay null.
        this(item.getConid(), item.getSymbol(), item.getExchange(), null, item.getCompanyName() != null ? item.getCompanyName() : item.getDescription(), item.getSymbol(), null, null,
                item.getSecType(), null, item.getDescription());
        // Set after the main constructor, so getSearchItem returns this item rather than building
        // one.
        m_searchItem = item;
    }

    public ActivityExtras(SearchResultItem item, ColumnRow recordData) {
        this(item);
        m_recordData = recordData;
    }

    /**
     * @return the extras of the intent, or null
     */
    public static ActivityExtras fromIntent(Intent intent) {
        // A null intent, or one without the extra, gives null.
        return intent == null ? null : (ActivityExtras) intent.getParcelableExtra(EXTRA_KEY);
    }

    public String getConid() {
        return m_conidExchange;
    }

    public String getConidExchange() {
        return m_conidExchange;
    }

    public ActivityModel getConidEx() {
        return m_conidExchange == null ? null : new ActivityModel(m_conidExchange);
    }

    public ContractDetails getContract() {
        return m_contract;
    }

    public String getExchange() {
        return m_contract.getExchange();
    }

    public String getSecType() {
        return m_contract.getSecType();
    }

    public String getCompanyName() {
        return m_companyName;
    }

    public String getSymbolText() {
        return m_symbolText;
    }

    public String getCurrencySymbol() {
        return m_currencySymbol;
    }

    /** The contract as a watchlist row; made from the extras when none was set (a contract search's pick). */
    public SearchResultItem getSearchItem() {
        // Built once, and only when there is a contract id; without one the result stays null.
        if (m_searchItem == null && m_conidExchange != null) {
            m_searchItem = new SearchResultItem(new ActivityModel(m_conidExchange)).setNames(m_contract.getSymbol(), m_symbolText,
                    m_contract.getDescription(), m_companyName, m_contract.getSecType());
        }
        return m_searchItem;
    }

    /** The market data record of the contract; one with no values yet has the extras' sec type (the screen builds its sections by it). */
    public app.control.OrderRecord record() {
        app.control.OrderRecord record = app.control.Control.getInstance().findContractByConid(m_conidExchange);
        record.setSecTypeIfUnknown(getSecType());
        return record;
    }

    public ColumnRow getRecordData() {
        return m_recordData;
    }

    /**
     * The contract's description as the contract search gives it; made from the extras when none
     * was set.
     */
    public ContractInfo2 getContractInfo2() {
        // Built only when the contract has a symbol, otherwise null is returned; the display name
        // is set only when a description exists.
        if (m_contractInfo2 == null && m_contract.getSymbol() != null) {
            m_contractInfo2 = new ContractInfo2(m_contract.getSymbol(), m_contract.getSecType());
            m_contractInfo2.setLocalSymbols(m_contract.getLocalSymbol(), null, null);
            if (m_contract.getDescription() != null) {
                m_contractInfo2.setDisplayName(m_contract.getDescription());
            }
            m_contractInfo2.setListing(m_contract.getExchange(), m_companyName, false);
        }
        return m_contractInfo2;
    }

    @Override
    public String toString() {
        return "ActivityExtras[" + m_conidExchange + " " + m_contract.getSymbol() + "]";
    }

    // ---- Parcelable ----

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The eleven strings follow the main constructor's parameter order, with the contract
        // values written after normalisation; read back, they either skip the link branch or pass
        // through it unchanged, so the contract values come back as they were.
        out.writeString(m_conidExchange);
        out.writeString(m_contract.getSymbol());
        out.writeString(m_contract.getExchange());
        out.writeString(m_contract.getCurrency());
        out.writeString(m_companyName);
        out.writeString(m_symbolText);
        out.writeString(m_contract.getLocalSymbol());
        out.writeString(m_contract.getTradingClass());
        out.writeString(m_contract.getSecType());
        out.writeString(m_currencySymbol);
        out.writeString(m_contract.getDescription());
        // The search item goes as JSON text, or null when none was set or built yet.
        out.writeString(m_searchItem != null ? m_searchItem.toJson().toString() : null);
        out.writeSerializable(m_contractInfo2);
    }

    public static final Creator<ActivityExtras> CREATOR = new Creator<ActivityExtras>() {
        @Override
        public ActivityExtras createFromParcel(Parcel in) {
            // Reads must match writeToParcel's order exactly; a shifted read would put each value
            // in the wrong field.
            final ActivityExtras extras = new ActivityExtras(in.readString(), in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readString(), in.readString(), in.readString(), in.readString(), in.readString());
            final String item = in.readString();
            if (item != null) {
                try {
                    extras.m_searchItem = SearchResultItem.fromJson(new JSONObject(item));
                } catch (JSONException e) {
                    // Unparseable JSON is logged and leaves the search item unset, so
                    // getSearchItem later builds one from the extras when a contract id exists.
                    AppLog.error("ActivityExtras: bad search item " + item, e);
                }
            }
            // Read last, matching the write; null when none was set.
            extras.m_contractInfo2 = (ContractInfo2) in.readSerializable();
            return extras;
        }

        @Override
        public ActivityExtras[] newArray(int size) {
            return new ActivityExtras[size];
        }
    };

    /**
     * The contract part of the extras.
     */
    public static class ContractDetails {
        /**
         * Not final: setSymbol can replace it after construction, which changes what later calls
         * and the parcel read.
         */
        private String m_symbol;
        private final String m_exchange;
        private final String m_secType;
        private final String m_currency;
        private final String m_localSymbol;
        private final String m_tradingClass;
        private final String m_description;

        ContractDetails(String symbol, String exchange, String secType, String currency, String localSymbol, String tradingClass, String description) {
            m_symbol = symbol;
            m_exchange = exchange;
            m_secType = secType;
            m_currency = currency;
            m_localSymbol = localSymbol;
            m_tradingClass = tradingClass;
            m_description = description;
        }

        public String getSymbol() {
            return m_symbol;
        }

        public void setSymbol(String symbol) {
            m_symbol = symbol;
        }

        public String getExchange() {
            return m_exchange;
        }

        public String getSecType() {
            return m_secType;
        }

        public String getCurrency() {
            return m_currency;
        }

        public String getLocalSymbol() {
            return m_localSymbol;
        }

        public String getTradingClass() {
            return m_tradingClass;
        }

        public String getDescription() {
            return m_description;
        }
    }
}

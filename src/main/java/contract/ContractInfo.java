package contract;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * A security type (stock, option, future, ...) by its server key ("STK", "OPT", ...), with the
 * sec-type helpers the screens use. Some names stand for the type a screen treats specially
 * (DESCRIPTION_ONLY, NO_EXCHANGE, TITLE_BY_SYMBOL, ...): they are the same objects as the types.
 */
public class ContractInfo {
    private static final Map<String, ContractInfo> BY_KEY = new LinkedHashMap<>();
    /** Sec types the user may not trade; set from the server's permissions. */
    private static final Set<String> s_restricted = new CopyOnWriteArraySet<>();

    public static final ContractInfo STOCK = new ContractInfo("STK", "Stock");
    public static final ContractInfo OPTION = new ContractInfo("OPT", "Option");
    public static final ContractInfo FUTURE = new ContractInfo("FUT", "Future");
    public static final ContractInfo FUTURE_OPTION = new ContractInfo("FOP", "Futures Option");
    public static final ContractInfo WARRANT = new ContractInfo("WAR", "Warrant");
    public static final ContractInfo CFD = new ContractInfo("CFD", "CFD");
    public static final ContractInfo BOND = new ContractInfo("BOND", "Bond");
    public static final ContractInfo FUND = new ContractInfo("FUND", "Mutual Fund");
    public static final ContractInfo FOREX = new ContractInfo("CASH", "Forex");
    public static final ContractInfo INDEX = new ContractInfo("IND", "Index");
    public static final ContractInfo COMBO = new ContractInfo("BAG", "Combo");

    /** No sec type: what fromKey gives for an empty or unknown key. */
    public static final ContractInfo NONE = new ContractInfo("", "");
    /** Not a sec type: the key of the default chart period / bar size. */
    public static final ContractInfo DEFAULT = new ContractInfo("DEFAULT", "Default");
    /** Not a sec type: the company-search entry of a sec type filter. */
    public static final ContractInfo COMPANY_SEARCH_TYPE = new ContractInfo("COMPANY", "Company");

    public static final ContractInfo EQUITY_OPTION = OPTION;
    public static final ContractInfo FUTURES_OPTION = FUTURE_OPTION;
    /** The type orders and account checks take by default. */
    public static final ContractInfo DEFAULT_CONTRACT = STOCK;
    /** Trades of this type show their contract description instead of a symbol. */
    public static final ContractInfo DESCRIPTION_ONLY = BOND;
    /** Rows of this type get no "@exchange" suffix. */
    public static final ContractInfo NO_EXCHANGE = FOREX;
    /** Titles of this type use the contract's own symbol and local symbol, not the underlying's. */
    public static final ContractInfo TITLE_BY_SYMBOL = FUTURE;
    /** The type whose order rules come with the rule columns (ColumnIds.FIRST_RULE_COLUMN...). */
    public static final ContractInfo EXTENDED_COLUMNS_TYPE = BOND;
    /** A main contract type listing this key has derivatives. */
    public static final ContractInfo SPECIAL_SYMBOL = OPTION;
    /** The type the order wheel's search keeps (its secTypeFilter names the types it trades). */
    public static final ContractInfo ORDER_WHEEL_TYPE = STOCK;
    /** Contracts traded on margin, whose rules depend on the side. */
    public static final ContractInfo MARGIN = FUTURE;
    /** An order of this kind is not copied into a new ticket. */
    public static final ContractInfo UNSUPPORTED_FOR_COPY = COMBO;
    public static final ContractInfo PRIMARY_SEC_TYPE = STOCK;
    public static final ContractInfo SECONDARY_SEC_TYPE = OPTION;
    public static final ContractInfo TERTIARY_SEC_TYPE = FUTURE;
    /** Exchange traded funds trade as stocks. */
    public static final ContractInfo ETF = STOCK;
    /** Descriptions of this type start with the contract's prefix. */
    public static final ContractInfo PREFIXED_TYPE = BOND;

    private static final List<ContractInfo> ALL = Collections.unmodifiableList(Arrays.asList(
            STOCK, OPTION, FUTURE, FUTURE_OPTION, WARRANT, CFD, BOND, FUND, FOREX, INDEX, COMBO));

    private final String m_key;
    private final String m_typeName;

    private ContractInfo(String key, String typeName) {
        m_key = key;
        m_typeName = typeName;
        if (!key.isEmpty()) {
            BY_KEY.put(key, this);
        }
    }

    public String getKey() {
        return m_key;
    }

    /** Readable name of the type, e.g. "Stock". */
    public String getTypeName() {
        return m_typeName;
    }

    public boolean matches(String secType) {
        return m_key.equals(secType);
    }

    public boolean isCombo() {
        return this == COMBO;
    }

    public boolean isFutureType() {
        return this == FUTURE || this == FUTURE_OPTION;
    }

    /** Whether the contract of a record of this type may be traded: not an index, and not refused by the server. */
    public boolean canTrade(app.control.OrderRecord record) {
        return this != INDEX && this != NONE && !"0".equals(record.tradingPermission());
    }

    /** Positions in other contracts relate to this type's (its derivatives, its underlying). */
    public boolean hasRelatedPositions() {
        return this == STOCK || hasUnderlying();
    }

    public boolean hasUnderlying() {
        return this == OPTION || this == FUTURE || this == FUTURE_OPTION || this == WARRANT || this == CFD;
    }

    /** No news is kept for this type. */
    public boolean isNewsExcluded() {
        return this == FOREX || this == COMBO;
    }

    /** No market data snapshot can be asked for this type. */
    public static boolean isSnapshotUnsupported(ContractInfo ci) {
        return ci == COMBO || ci == NONE;
    }

    public boolean isRestricted() {
        return s_restricted.contains(m_key);
    }

    /** Null-safe: a missing type is not restricted. */
    public static boolean isRestricted(ContractInfo ci) {
        return ci != null && ci.isRestricted();
    }

    /** Position rows of these types are not shown: the pseudo types. */
    public static boolean isHiddenType(ContractInfo ci) {
        return ci == DEFAULT || ci == COMPANY_SEARCH_TYPE;
    }

    public static boolean isEmptyContract(ContractInfo ci) {
        return ci == null || ci == NONE;
    }

    /** The type of a key; NONE for an empty or unknown key. */
    public static ContractInfo fromKey(String key) {
        ContractInfo ci = key == null ? null : BY_KEY.get(key.trim().toUpperCase());
        return ci != null ? ci : NONE;
    }

    /** A pair like "EUR.USD" is forex; other symbols tell nothing (NONE). */
    public static ContractInfo fromSymbol(String symbol) {
        return symbol != null && symbol.matches("[A-Z]{3}\\.[A-Z]{3}") ? FOREX : NONE;
    }

    /** The real sec types, in the order the search tabs show them. */
    public static List<ContractInfo> allSecTypes() {
        return ALL;
    }

    /** Sec types a company search looks for. */
    public static List<ContractInfo> companySearchSecTypes() {
        return Arrays.asList(STOCK, OPTION, FUTURE, WARRANT, BOND, FUND);
    }

    /** Types never offered in a company search. */
    public static List<ContractInfo> getExcludedSecTypes() {
        return Collections.singletonList(COMBO);
    }

    /** Keys of the sec types a contract search always leaves out: none by default. */
    public static List<String> getDefaultSecTypes() {
        return Collections.emptyList();
    }

    /** "STK,OPT" to [STOCK, OPTION]; unknown keys are skipped. The list may be changed. */
    public static List<ContractInfo> parseList(String keys) {
        List<ContractInfo> result = new ArrayList<>();
        if (keys != null) {
            for (String key : keys.split(",")) {
                ContractInfo ci = fromKey(key);
                if (ci != NONE && !result.contains(ci)) {
                    result.add(ci);
                }
            }
        }
        return result;
    }

    /** [STOCK, OPTION] to "STK,OPT". */
    public static String joinSecTypes(List<ContractInfo> types) {
        StringBuilder sb = new StringBuilder();
        for (ContractInfo ci : types) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(ci.getKey());
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return m_key;
    }
}

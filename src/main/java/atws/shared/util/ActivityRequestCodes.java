package atws.shared.util;

/**
 * The request codes of the screens started for a result (each distinct, below 0x10000).
 */
public final class ActivityRequestCodes {
    public static final int ADD_CONTRACT = 101;
    public static final int ADD_CONTRACTS = 102;
    public static final int COMBO_SCREEN = 103;
    public static final int CONFIRM_DEVICE_CREDENTIAL = 104;
    public static final int EDIT_COLUMNS = 105;
    public static final int EDIT_SYMBOLS = 107;
    public static final int EDIT_TABS = 108;
    public static final int EDIT_WATCHLIST = 109;
    public static final int EXIT_STRATEGY = 111;
    public static final int NEW_SCANNER_REQUEST = 112;
    /** The new scanner's result: the watchlist library runs the task it returns. */
    public static final int EXECUTE_TASK = NEW_SCANNER_REQUEST;
    public static final int ORDER_SUBMIT = 113;
    public static final int QUERY_CONTRACT = 114;
    public static final int QUOTES_FROM_SCANNER = 115;
    public static final int REFRESH = 116;
    public static final int REQUEST_CODE = 117;
    public static final int REQUEST_CODE_CONTRACT_RESULT = 118;
    public static final int REQUEST_CODE_CONTRACT_SEARCH = 119;
    public static final int REQUEST_PRESET_CHANGED = 120;
    public static final int REQUEST_SETTINGS_RESTART = 121;
    public static final int SCANNER = 122;
    public static final int SCANNER_RESULTS_REQUEST = 123;
    public static final int SELECT_CONTRACT = 125;

    private ActivityRequestCodes() {
    }
}

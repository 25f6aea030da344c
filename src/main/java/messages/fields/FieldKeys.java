/*
 * Declares each tag of the message channel as a static Key constant, built by a small factory
 * (text, integer, longValue, decimal, bool, character) that supplies how the key decodes its value
 * type. Building a key also registers it in a shared map from tag to key, which forTag reads, so
 * that map has to exist before the first constant is built; declaring it above the constants gives
 * that order during class initialisation. Writing goes through create, which turns a value into
 * wire text through encode, or through createText for text that is already in wire form. Reading
 * goes through get, which fetches the raw text with getText from a message, a block or an unparsed
 * body and decodes it only when it is non-empty.
 */
package messages.fields;

import messages.BaseMessage;
import messages.Field;
import messages.MessageBlock;
import messages.MessageParser;
import messages.codec.BooleanCodec;

import java.util.HashMap;
import java.util.Map;

/**
 * The field tags of the message channel, each typed by the value it carries. A key makes a field
 * (create / createText) and reads it back from a message, a block or a body text (get / getText).
 * Tags 5001 and 5002 carry the request id and the error text of a reply; 7035 is a preview warning.
 * Market data values travel under their columns.ColumnIds numbers (below 100).
 */
public class FieldKeys {
    /**
     * Filled by the Key constructor as each constant below is initialised, and read only by
     * forTag. It must stay declared before the first constant: static initialisers run top to
     * bottom, so a map declared later would still be null when the first key tries to register.
     * Two keys with the same tag would leave only the one built later in the map.
     */
    private static final Map<Integer, Key<?>> s_byTag = new HashMap<Integer, Key<?>>();

    /**
     * Each constant fixes the tag number and the Java type that get returns; the name string is
     * used only by getName and toString.
     */
    public static final Key<String> REQUEST_ID = text(5001, "REQUEST_ID");
    public static final Key<String> ERROR = text(5002, "ERROR");
    public static final Key<String> ACCOUNT = text(6001, "ACCOUNT");
    public static final Key<String> ACCOUNT_ALLOC_ID = text(6002, "ACCOUNT_ALLOC_ID");
    public static final Key<String> ACCOUNT_ID = text(6003, "ACCOUNT_ID");
    public static final Key<String> ACTION = text(6004, "ACTION");
    public static final Key<String> ACTION_CODE_NAME = text(6005, "ACTION_CODE_NAME");
    public static final Key<String> ALGO_ATTRIBUTES = text(6006, "ALGO_ATTRIBUTES");
    /**
     * Character keys keep only the first character of the text, so "BUY" would read back as 'B'.
     */
    public static final Key<Character> ALLOCATION_METHOD = character(6007, "ALLOCATION_METHOD");
    /**
     * Decimal keys read through Double.valueOf, which also accepts forms such as "1e3" or "NaN";
     * text that is not a number throws NumberFormatException from get.
     */
    public static final Key<Double> ALLOCATION_PERCENTAGE = decimal(6008, "ALLOCATION_PERCENTAGE");
    public static final Key<String> ALLOWED_FEATURES = text(6009, "ALLOWED_FEATURES");
    public static final Key<String> AMOUNT = text(6010, "AMOUNT");
    public static final Key<Double> AUX_PRICE = decimal(6011, "AUX_PRICE");
    /**
     * Bool keys write "1" or "0" through create and read back with BooleanCodec, so "1", "true"
     * and "Y" (any case) give true and any other non-empty text, such as "0" or "yes", gives
     * false.
     */
    public static final Key<Boolean> AVAILABLE = bool(6012, "AVAILABLE");
    public static final Key<String> AVAILABLE_CHART_PERIODS = text(6013, "AVAILABLE_CHART_PERIODS");
    public static final Key<String> AVAIL_CHART_PERIODS = text(6014, "AVAIL_CHART_PERIODS");
    public static final Key<String> BG_COLOR = text(6015, "BG_COLOR");
    public static final Key<Boolean> CANCELLED = bool(6016, "CANCELLED");
    public static final Key<Boolean> CANNOT_CANCEL = bool(6017, "CANNOT_CANCEL");
    public static final Key<Double> CASH_QUANTITY = decimal(6018, "CASH_QUANTITY");
    public static final Key<String> CATEGORY = text(6019, "CATEGORY");
    public static final Key<String> CHILDREN_ORDER_IDS = text(6020, "CHILDREN_ORDER_IDS");
    public static final Key<String> COMBO_POSITION = text(6021, "COMBO_POSITION");
    public static final Key<String> COMMENT = text(6022, "COMMENT");
    public static final Key<Double> COMMISSION = decimal(6023, "COMMISSION");
    public static final Key<String> COMPANY = text(6024, "COMPANY");
    public static final Key<String> COMPANY_NAME = text(6025, "COMPANY_NAME");
    /**
     * A long key holds values past the int range that an integer key would reject, for example
     * 3000000000.
     */
    public static final Key<Long> CONID = longValue(6026, "CONID");
    public static final Key<String> CONIDEX = text(6027, "CONIDEX");
    public static final Key<String> CONID_EX = text(6028, "CONID_EX");
    public static final Key<String> CONTRACT_DESCRIPTION_1 = text(6029, "CONTRACT_DESCRIPTION_1");
    public static final Key<String> CONTRACT_DESCRIPTION_2 = text(6030, "CONTRACT_DESCRIPTION_2");
    /**
     * Integer keys read with Integer.valueOf, so a value outside the int range, such as
     * "3000000000", throws NumberFormatException rather than wrapping.
     */
    public static final Key<Integer> COUNT = integer(6031, "COUNT");
    public static final Key<Double> CUM_FILL = decimal(6032, "CUM_FILL");
    public static final Key<Integer> DAYS_TO_NEXT_EXECUTION_BLOCK = integer(6033, "DAYS_TO_NEXT_EXECUTION_BLOCK");
    public static final Key<String> DECISION_MAKER = text(6034, "DECISION_MAKER");
    public static final Key<String> DESCRIPTION = text(6035, "DESCRIPTION");
    public static final Key<String> DESCRIPTION1 = text(6036, "DESCRIPTION1");
    public static final Key<String> DESCRIPTION2 = text(6037, "DESCRIPTION2");
    public static final Key<String> DISPLAY = text(6038, "DISPLAY");
    public static final Key<Long> DOWNLOAD_SINCE = longValue(6039, "DOWNLOAD_SINCE");
    public static final Key<String> EDITABLE_FIELDS = text(6040, "EDITABLE_FIELDS");
    public static final Key<String> END_TIME = text(6041, "END_TIME");
    public static final Key<String> EQUITY = text(6042, "EQUITY");
    public static final Key<String> ERROR_TEXT = text(6043, "ERROR_TEXT");
    public static final Key<String> EST_MAX_PRICE = text(6044, "EST_MAX_PRICE");
    public static final Key<String> EST_MIN_PRICE = text(6045, "EST_MIN_PRICE");
    public static final Key<String> EXCHANGE = text(6046, "EXCHANGE");
    public static final Key<String> EXCH_EXEC_ID = text(6047, "EXCH_EXEC_ID");
    public static final Key<String> EXCH_ORDER_ID = text(6048, "EXCH_ORDER_ID");
    public static final Key<String> EXECUTION_ID = text(6049, "EXECUTION_ID");
    public static final Key<String> F = text(6050, "F");
    public static final Key<String> FG_COLOR = text(6051, "FG_COLOR");
    public static final Key<String> FID_LIST = text(6052, "FID_LIST");
    public static final Key<Integer> FLAGS = integer(6053, "FLAGS");
    public static final Key<String> FORMAT = text(6054, "FORMAT");
    public static final Key<String> FORMATTED_SIZE = text(6055, "FORMATTED_SIZE");
    public static final Key<String> FORMAT_OPTION = text(6056, "FORMAT_OPTION");
    public static final Key<String> GROUP_ERROR = text(6057, "GROUP_ERROR");
    public static final Key<String> GROUP_ID = text(6058, "GROUP_ID");
    public static final Key<String> HASH = text(6059, "HASH");
    public static final Key<Boolean> HAS_MANUAL_ORDER_TIME_UI = bool(6060, "HAS_MANUAL_ORDER_TIME_UI");
    public static final Key<String> ID = text(6061, "ID");
    public static final Key<String> INVEST_TRADE_NAME = text(6062, "INVEST_TRADE_NAME");
    public static final Key<String> ITEM = text(6063, "ITEM");
    public static final Key<Integer> ITEM_SEQUENCE = integer(6064, "ITEM_SEQUENCE");
    public static final Key<String> ITEM_VALUE = text(6065, "ITEM_VALUE");
    public static final Key<String> JSON_PAYLOAD = text(6066, "JSON_PAYLOAD");
    public static final Key<String> K = text(6067, "K");
    public static final Key<String> KEY = text(6068, "KEY");
    public static final Key<String> LABEL = text(6069, "LABEL");
    public static final Key<String> LAST_PRICE = text(6070, "LAST_PRICE");
    public static final Key<Long> LAST_UPDATED = longValue(6071, "LAST_UPDATED");
    public static final Key<String> LIMIT_PRICE = text(6072, "LIMIT_PRICE");
    public static final Key<String> LISTING_EXCHANGE = text(6073, "LISTING_EXCHANGE");
    public static final Key<Double> LMT_PRICE_OFFSET = decimal(6074, "LMT_PRICE_OFFSET");
    public static final Key<String> MAINTENANCE = text(6075, "MAINTENANCE");
    public static final Key<Long> MANUAL_ORDER_TIME = longValue(6076, "MANUAL_ORDER_TIME");
    public static final Key<String> MARGIN = text(6077, "MARGIN");
    public static final Key<String> MESSAGE = text(6078, "MESSAGE");
    public static final Key<String> MESSAGE_CODE = text(6079, "MESSAGE_CODE");
    public static final Key<String> MORE = text(6080, "MORE");
    public static final Key<String> MUNI_COMPLIANCE_STR = text(6081, "MUNI_COMPLIANCE_STR");
    public static final Key<String> MUNI_COMPLIANCE_HTML = text(6281, "MUNI_COMPLIANCE_HTML");
    public static final Key<String> NAME = text(6082, "NAME");
    public static final Key<Double> NET_AMOUNT = decimal(6083, "NET_AMOUNT");
    public static final Key<String> NOTE = text(6084, "NOTE");
    public static final Key<Boolean> NOT_EDITABLE = bool(6085, "NOT_EDITABLE");
    public static final Key<Double> OFFSET_AMOUNT = decimal(6086, "OFFSET_AMOUNT");
    public static final Key<Double> OFFSET_PERCENT = decimal(6087, "OFFSET_PERCENT");
    public static final Key<Character> OPTION_ACCT = character(6088, "OPTION_ACCT");
    public static final Key<Boolean> ORDER_ACTIVE = bool(6089, "ORDER_ACTIVE");
    public static final Key<String> ORDER_CURRENCY = text(6090, "ORDER_CURRENCY");
    public static final Key<String> ORDER_DESCRIPTION = text(6091, "ORDER_DESCRIPTION");
    public static final Key<String> ORDER_DESCRIPTION_WITH_CONTRACT = text(6092, "ORDER_DESCRIPTION_WITH_CONTRACT");
    public static final Key<String> ORDER_ID = text(6093, "ORDER_ID");
    public static final Key<Integer> ORDER_KEY = integer(6094, "ORDER_KEY");
    public static final Key<String> ORDER_ORIGIN = text(6095, "ORDER_ORIGIN");
    public static final Key<String> ORDER_REFERENCE = text(6096, "ORDER_REFERENCE");
    public static final Key<String> ORDER_STATUS = text(6097, "ORDER_STATUS");
    public static final Key<String> ORDER_STATUS_DESCRIPTION = text(6098, "ORDER_STATUS_DESCRIPTION");
    public static final Key<String> ORDER_SUBTYPE = text(6099, "ORDER_SUBTYPE");
    public static final Key<String> ORDER_TYPE = text(6100, "ORDER_TYPE");
    public static final Key<Boolean> OUTSIDE_RTH = bool(6101, "OUTSIDE_RTH");
    public static final Key<String> PARAMS = text(6102, "PARAMS");
    public static final Key<String> PARENT_ORDER_ID = text(6103, "PARENT_ORDER_ID");
    public static final Key<String> PDF_COMMAND = text(6104, "PDF_COMMAND");
    public static final Key<String> PDF_CONTRACT_FLAGS = text(6105, "PDF_CONTRACT_FLAGS");
    public static final Key<Double> PDF_DELTA = decimal(6106, "PDF_DELTA");
    public static final Key<Double> PDF_EXPECTED_PROFIT = decimal(6107, "PDF_EXPECTED_PROFIT");
    public static final Key<String> PDF_EXPIRIES = text(6108, "PDF_EXPIRIES");
    public static final Key<Double> PDF_MARGIN_IMPACT = decimal(6109, "PDF_MARGIN_IMPACT");
    public static final Key<Double> PDF_MAX_RETURN = decimal(6110, "PDF_MAX_RETURN");
    public static final Key<Double> PDF_PRICE = decimal(6111, "PDF_PRICE");
    public static final Key<Double> PDF_PROB_PROFIT = decimal(6112, "PDF_PROB_PROFIT");
    public static final Key<Integer> PDF_QUANTITY = integer(6113, "PDF_QUANTITY");
    public static final Key<Double> PDF_RETURN_RISK = decimal(6114, "PDF_RETURN_RISK");
    public static final Key<Double> PDF_SHARPE_RATIO = decimal(6115, "PDF_SHARPE_RATIO");
    public static final Key<String> PDF_STRATEGY = text(6116, "PDF_STRATEGY");
    public static final Key<String> PDF_UPDATE = text(6117, "PDF_UPDATE");
    public static final Key<String> PDF_USER_SYMBOL = text(6118, "PDF_USER_SYMBOL");
    public static final Key<String> POSITION = text(6119, "POSITION");
    public static final Key<String> POSITION_EXPIRY = text(6120, "POSITION_EXPIRY");
    public static final Key<String> POSITION_NAME = text(6121, "POSITION_NAME");
    public static final Key<String> POSITION_SYMBOL = text(6122, "POSITION_SYMBOL");
    public static final Key<Integer> PRECISION = integer(6123, "PRECISION");
    public static final Key<String> PREVIEW_JSON = text(6124, "PREVIEW_JSON");
    public static final Key<String> PREVIEW_MODE = text(6125, "PREVIEW_MODE");
    public static final Key<Double> PRICE = decimal(6126, "PRICE");
    public static final Key<String> PRICE_FORMAT = text(6127, "PRICE_FORMAT");
    /** The factor between a contract's quoted and traded price, in its order rules (none: 1). */
    public static final Key<Integer> PRICE_MAGNIFIER = integer(6305, "PRICE_MAGNIFIER");
    public static final Key<String> PROBABILITY = text(6128, "PROBABILITY");
    public static final Key<String> PROBABILITY_LABEL = text(6129, "PROBABILITY_LABEL");
    public static final Key<String> QUANTITY = text(6130, "QUANTITY");
    public static final Key<Integer> QUOTE_LEVEL = integer(6131, "QUOTE_LEVEL");
    public static final Key<Integer> RANK = integer(6132, "RANK");
    public static final Key<Double> REALIZED_PNL = decimal(6133, "REALIZED_PNL");
    public static final Key<String> REFERENCE = text(6134, "REFERENCE");
    public static final Key<String> RESULT_CODE = text(6135, "RESULT_CODE");
    public static final Key<String> ROUTE_TO = text(6136, "ROUTE_TO");
    public static final Key<String> SECURITY_TYPE = text(6137, "SECURITY_TYPE");
    public static final Key<String> SEC_TYPE = text(6138, "SEC_TYPE");
    public static final Key<Integer> SEQUENCE = integer(6139, "SEQUENCE");
    public static final Key<String> SERVER_NAME = text(6140, "SERVER_NAME");
    public static final Key<Character> SIDE = character(6141, "SIDE");
    public static final Key<Double> SIZE = decimal(6142, "SIZE");
    public static final Key<String> SIZE_AND_FILLS = text(6143, "SIZE_AND_FILLS");
    public static final Key<String> SIZE_USD = text(6144, "SIZE_USD");
    public static final Key<String> SOURCE = text(6145, "SOURCE");
    public static final Key<String> START_TIME = text(6146, "START_TIME");
    public static final Key<String> STOP_PRICE = text(6147, "STOP_PRICE");
    public static final Key<Integer> STUDY_TYPE = integer(6148, "STUDY_TYPE");
    public static final Key<String> SUBMITTER = text(6149, "SUBMITTER");
    public static final Key<Boolean> SUCCESS = bool(6150, "SUCCESS");
    public static final Key<String> SYMBOL = text(6151, "SYMBOL");
    public static final Key<String> SYMBOL_DETAILS = text(6152, "SYMBOL_DETAILS");
    public static final Key<String> SYMBOL_U = text(6153, "SYMBOL_U");
    public static final Key<Boolean> TAX_ELIGIBLE = bool(6154, "TAX_ELIGIBLE");
    public static final Key<String> TELEMETRY_RESULT = text(6155, "TELEMETRY_RESULT");
    public static final Key<String> TIF = text(6156, "TIF");
    public static final Key<String> TIME = text(6157, "TIME");
    /**
     * MessageRequest.addStandardTags puts the request's creation time under this key through
     * create, so the long is written as its plain decimal digits.
     */
    public static final Key<Long> TIMESTAMP = longValue(6158, "TIMESTAMP");
    public static final Key<String> TIMEZONES = text(6159, "TIMEZONES");
    public static final Key<String> TITLE = text(6160, "TITLE");
    public static final Key<Double> TOTAL_CASH_SIZE = decimal(6161, "TOTAL_CASH_SIZE");
    public static final Key<Double> TOTAL_SIZE = decimal(6162, "TOTAL_SIZE");
    public static final Key<String> TRADE_TIME = text(6163, "TRADE_TIME");
    public static final Key<Double> TRAILING_AMOUNT = decimal(6164, "TRAILING_AMOUNT");
    public static final Key<String> TRAILING_AMOUNT_UNIT = text(6165, "TRAILING_AMOUNT_UNIT");
    public static final Key<Long> TYPE_CODE = longValue(6166, "TYPE_CODE");
    public static final Key<String> UNIT = text(6167, "UNIT");
    public static final Key<Boolean> USE_PRICE_MANAGEMENT_ALGO = bool(6168, "USE_PRICE_MANAGEMENT_ALGO");
    public static final Key<String> WARNING = text(7035, "WARNING");
    public static final Key<Character> WORKING_INDICATOR = character(6169, "WORKING_INDICATOR");
    public static final Key<Long> LAST_MESSAGE_ID = longValue(6170, "LAST_MESSAGE_ID");
    public static final Key<String> REDIRECT = text(6171, "REDIRECT");
    public static final Key<String> LINK_TYPE = text(6172, "LINK_TYPE");
    public static final Key<String> LINK_URL = text(6173, "LINK_URL");
    public static final Key<String> LINK_CAPTION = text(6174, "LINK_CAPTION");
    public static final Key<String> LINK_PROPS = text(6175, "LINK_PROPS");
    public static final Key<Integer> LINK_KIND = integer(6196, "LINK_KIND");
    public static final Key<String> LINK_SUBTYPE = text(6176, "LINK_SUBTYPE");
    public static final Key<String> COMMAND = text(6177, "COMMAND");
    public static final Key<String> USER = text(6178, "USER");
    public static final Key<String> PASSWORD = text(6179, "PASSWORD");
    public static final Key<Integer> AUTOLOGOUT = integer(6180, "AUTOLOGOUT");
    public static final Key<Integer> CLIENT_ID = integer(6181, "CLIENT_ID");
    public static final Key<String> LOGO_URL = text(6182, "LOGO_URL");
    public static final Key<Boolean> CONSENT = bool(6183, "CONSENT");
    public static final Key<Boolean> READ_ONLY = bool(6184, "READ_ONLY");
    public static final Key<String> FEATURE_FLAGS = text(6197, "FEATURE_FLAGS");
    public static final Key<String> SEARCH_MODE = text(6190, "SEARCH_MODE");
    // positions and account values (tags from 6301)
    public static final Key<String> MARKET_VALUE = text(6301, "MARKET_VALUE");
    /**
     * These are text keys, so get hands back the server's text exactly as received; a caller that
     * needs a number must parse it.
     */
    public static final Key<String> UNREALIZED_PNL = text(6302, "UNREALIZED_PNL");
    public static final Key<String> DAILY_PNL = text(6303, "DAILY_PNL");
    public static final Key<String> AVG_PRICE = text(6304, "AVG_PRICE");

    /**
     * The type parameter decides only what decode returns; create and createText take any value,
     * so nothing ties a written value to T.
     */
    public abstract static class Key<T> {
        /**
         * The tag number put on every field this key creates and looked up when the key reads one.
         */
        private final int m_key;
        private final String m_name;

        /**
         * Package-private, so new keys can only be made inside messages.fields; the factories
         * below each make an anonymous subclass.
         */
        Key(int key, String name) {
            m_key = key;
            m_name = name;
            // Registering here means every key built by a factory is known to forTag as soon as
            // FieldKeys has finished initialising.
            s_byTag.put(key, this);
        }

        public int getKey() {
            return m_key;
        }

        public String getName() {
            return m_name;
        }

        /**
         * Called only from get, after the empty check, so an implementation never sees null or an
         * empty string.
         */
        protected abstract T decode(String text);

        /**
         * Booleans become "1" or "0" through BooleanCodec; anything else becomes String.valueOf of
         * the value, so a Double 1.5 writes "1.5", a Long 42 writes "42" and a Character 'B'
         * writes "B".
         */
        protected String encode(Object value) {
            return value instanceof Boolean ? BooleanCodec.encode((Boolean) value) : String.valueOf(value);
        }

        /**
         * A field holding the value; null makes a field that a message leaves out.
         */
        public Field create(Object value) {
            // Null is passed through as a null value instead of being turned into the text "null"
            // by String.valueOf.
            return new Field(m_key, value == null ? null : encode(value));
        }

        /**
         * The text is used unchanged, with no encoding, so createText("true") on a bool key sends
         * "true", while create(true) sends "1".
         */
        public Field createText(String text) {
            return new Field(m_key, text);
        }

        /**
         * The value read from a message, a block or a body text; null when it is absent or empty.
         */
        public T get(Object source) {
            // The source's runtime type decides where the text comes from; see getText.
            String text = getText(source);
            // An absent tag and an empty value both give null, which is why decoders such as
            // text.charAt(0) need no empty check of their own. Decode errors, such as "abc" on an
            // integer key, are not caught and reach the caller.
            return text == null || text.length() == 0 ? null : decode(text);
        }

        /**
         * Gives the raw wire text with no decoding, so a caller can see exactly what was sent even
         * for a typed key.
         */
        public String getText(Object source) {
            if (source instanceof BaseMessage) {
                return ((BaseMessage) source).getString(m_key);
            }
            if (source instanceof MessageBlock) {
                return ((MessageBlock) source).getString(m_key);
            }
            // A String is parsed again on every call, through MessageParser.parseBlock, so reading
            // several keys from one body parses it once per key; parsing it once into a
            // MessageBlock and passing the block avoids the repeated work.
            if (source instanceof String) {
                return MessageParser.parseBlock((String) source).getString(m_key);
            }
            // Any other source, null included, reads as absent, and get then returns null.
            return null;
        }

        @Override
        public String toString() {
            // Shows the name and tag together, for example "CONID(6026)".
            return m_name + "(" + m_key + ")";
        }
    }

    /** The key of a tag, or null for a tag FieldKeys does not name. */
    public static Key<?> forTag(Integer tag) {
        // Returns a wildcard key, so a caller that knows only the tag can read values with
        // getText, or with get as Object, without knowing the value type in advance.
        return tag != null ? s_byTag.get(tag) : null;
    }

    /**
     * Text keys return the wire string unchanged, spaces included.
     */
    private static Key<String> text(int key, String name) {
        return new Key<String>(key, name) {
            @Override
            protected String decode(String text) {
                return text;
            }
        };
    }

    /**
     * The factories differ only in their decode step; create and encode are shared from Key.
     */
    private static Key<Integer> integer(int key, String name) {
        return new Key<Integer>(key, name) {
            @Override
            protected Integer decode(String text) {
                // Surrounding spaces are trimmed first, so " 42 " reads as 42.
                return Integer.valueOf(text.trim());
            }
        };
    }

    private static Key<Long> longValue(int key, String name) {
        return new Key<Long>(key, name) {
            @Override
            protected Long decode(String text) {
                // Trimmed in the same way as integer keys, so " 7 " reads as 7.
                return Long.valueOf(text.trim());
            }
        };
    }

    private static Key<Double> decimal(int key, String name) {
        return new Key<Double>(key, name) {
            @Override
            protected Double decode(String text) {
                // Trimmed like the integer and long keys before parsing, so " 2.5 " reads as 2.5.
                return Double.valueOf(text.trim());
            }
        };
    }

    private static Key<Boolean> bool(int key, String name) {
        return new Key<Boolean>(key, name) {
            @Override
            protected Boolean decode(String text) {
                // BooleanCodec.decode also returns null for empty text, but get has already
                // filtered that case out before this runs.
                return BooleanCodec.decode(text);
            }
        };
    }

    private static Key<Character> character(int key, String name) {
        return new Key<Character>(key, name) {
            @Override
            protected Character decode(String text) {
                // Safe from an empty string only because get returns null before calling decode on
                // empty text.
                return text.charAt(0);
            }
        };
    }
}

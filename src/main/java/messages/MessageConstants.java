package messages;

/**
 * The wire format of the message channel.
 * <p>
 * A frame on the socket is a 4-byte big-endian length followed by that many bytes of UTF-8 text.
 * The text is the message type code followed by its fields, each written as
 * {@link #TAG_SEPARATOR}-joined tag and value and preceded by {@link #SOH}, e.g.
 * "mt\u00016109={...}\u00011=7". Tags are the numbers of {@link messages.fields.FieldKeys}; a tag
 * may repeat, and repeated groups ("blocks") start at a pivot tag (see {@link MessageParser}).
 * <p>
 * Inside a value, lists use {@link #ENTRY_SEPARATOR} between entries and {@link #FIELD_SEPARATOR}
 * between the parts of one entry (e.g. key and value), so they never clash with the framing.
 */
public class MessageConstants {
    public static final char SOH = '\u0001';
    public static final char TAG_SEPARATOR = '=';
    public static final String FIELD_SEPARATOR = "\u001D";
    public static final String ENTRY_SEPARATOR = "\u001E";

    // message type codes used by the channel itself
    public static final String HEARTBEAT = "hb";
    public static final String LOGOUT = "lo";
    public static final String FEATURES = "af";
    public static final String LINKS = "ln";
    public static final String SNAPSHOT_COMMAND = "sc";
    public static final String TELEMETRY = "mt";
    public static final String SUBSCRIPTION = "sb";
    public static final String UNSUBSCRIBE = "us";
    public static final String WEB_APP = "wa";
    public static final String ACCOUNTS = "ac";
    // market data availability notices and futures roll prompts
    public static final String MD_AVAILABILITY = "ma";
    public static final String FUTURES_ROLL = "fr";
}

package control;

/**
 * The transport by which a record's data came.
 */
public class HttpTransport {
    /** The record column that tells by which transport its data came. */
    public static final int HTTP_COLUMN = 76;
}

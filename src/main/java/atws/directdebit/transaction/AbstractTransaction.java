package atws.directdebit.transaction;

import AlvoVik.TransactionData;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;

import utils.AppLog;

import atws.shared.AppResources;
import atws.shared.resources.ResourceStrings;
import atws.shared.ui.list.ListItem;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * A DirectDebit transaction.
 */
public abstract class AbstractTransaction<T extends TransactionData> implements DdActionEvent<AbstractTransaction.TransactionStatus> {
    /**
     * Concatenated values of a {@code float} monetary amount, a {@code space} character
     * and a {@code String} transaction descriptor.
     */
    private CharSequence formattedText;

    /**
     * The underlying transaction model.
     */
    private T data;

    /**
     * The underlying model of the status message (list).
     */
    private TransactionStatus status;

    /**
     * The decimal amount for the order this transaction represent.
     */
    private float amount = Float.NaN;

    /**
     * The transaction reference text.
     */
    private String description;

    /**
     * The transaction time in milliseconds.
     */
    private long timestamp = Long.MIN_VALUE;

    /**
     * The status list; empty when the status has no message.
     */
    private List<TransactionStatus> states;

    /**
     * The parent corresponding account.
     */
    private DdAccount parent;

    /**
     * Cached result of getStatusLabel; cleared by update.
     */
    private CharSequence statusLabel;

    /**
     * @see #getColoredStatus(int, int)
     */
    private CharSequence coloredStatus;

    /**
     * @see #getDirty()
     */
    private boolean dirty;

    /**
     * {@code "Jun"} for June.
     * <p>
     * Is lazy (updates when {@link #getMonthName()} is called).
     */
    private String monthName;

    /**
     * {@code "21"} for  21st day of the month.
     * <p>
     * Is lazy (updates when {@link #getDayOfMonth()} is called).
     */
    private String dayOfMonth;

    /**
     * The cached timestamp text.
     */
    private String formattedDate;

    /**
     * A calendar instance used to calculate the lazy fields.
     * <p>
     * Lazy  fields are:
     * <ul>
     * <li>{@link #monthName}</li>
     * <li>{@link #dayOfMonth}</li>
     * </ul>
     * <p>
     * Is initialized with the current day and time.
     */
    private static final Calendar calendar = Calendar.getInstance();

    /**
     * Used to format the dates and timestamps shown on views.
     * <p>
     * Uses {@link DateFormat#SHORT} for date and time pieces.
     */
    private static final DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

    /**
     * An IBKey account transaction status parent and message model.
     */
    public static class TransactionStatus extends ListItem implements Parcelable, DdActionEvent {
        /**
         * Flag to patch the underlying {@link TransactionData.TransactionState} model so a message is always not {@code null}.
         */
        public static boolean simulateMissingMessages;
        /**
         * Set by bind to the transaction using this status. On an update without a state, the same
         * status is rebound to the same transaction.
         */
        private AbstractTransaction owner;
        private final TransactionData.TransactionState state;

        public TransactionData.TransactionState.TransactionStateType getStateType() {
            return state.getType();
        }

        public String getMessage() {
            return state.getDescription();
        }

        public AbstractTransaction getOwner() {
            return owner;
        }

        public void setOwner(AbstractTransaction owner) {
            this.owner = owner;
        }

        /**
         * Creates a {@link TransactionStatus} with the given state.
         *
         * @param state the state and its message.
         */
        public TransactionStatus(TransactionData.TransactionState state) {
            // Only this constructor applies the placeholder; a status read from a parcel keeps the
            // written message, including null. With the flag on, a newly built status always lands
            // in getStates.
            if (simulateMissingMessages && state.getDescription() == null) {
                this.state = new TransactionData.TransactionState(state.getType(), "Simulated transaction sate (status) message.");
            } else {
                this.state = state;
            }
        }

        /**
         * Constructs the transaction status message and state from a parcel representation.
         *
         * @param source The source {@code Parcel}.
         */
        private TransactionStatus(Parcel source) {
            // The type travels as its enum ordinal, so both sides must share the same
            // TransactionStateType constant order. An ordinal out of range throws
            // ArrayIndexOutOfBoundsException.
            TransactionData.TransactionState.TransactionStateType type =
                    TransactionData.TransactionState.TransactionStateType.values()[source.readInt()];
            String message = source.readString();
            this.state = new TransactionData.TransactionState(type, message);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Order must match the Parcel constructor: ordinal first, then the message, which may
            // be null.
            dest.writeInt(state.getType().ordinal());
            dest.writeString(state.getDescription());
        }

        /**
         * @return the view type of a status row.
         */
        @Override
        public int getViewType() {
            return 8;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<TransactionStatus> CREATOR = new Creator<TransactionStatus>() {
            @Override
            public TransactionStatus createFromParcel(Parcel source) {
                return create(source);
            }

            @Override
            public TransactionStatus[] newArray(int size) {
                return createArray(size);
            }

            public TransactionStatus create(Parcel source) {
                return new TransactionStatus(source);
            }

            public TransactionStatus[] createArray(int size) {
                return new TransactionStatus[size];
            }
        };

    }

    public AbstractTransaction(T data, DdAccount parent) {
        // The parent is set before binding. The Parcel-side constructor below leaves it null until
        // setParent is called.
        this.parent = parent;
        initFromData(data);
    }

    public AbstractTransaction(T data, TransactionStatus status) {
        bind(data, status);
    }

    protected T getData() {
        return data;
    }

    protected TransactionStatus getStatus() {
        return status;
    }

    protected TransactionData.TransactionState.TransactionStateType getState() {
        return getStatus().getStateType();
    }

    protected String getDescription() {
        return description;
    }

    protected long getTimestamp() {
        return timestamp;
    }

    @Override
    public List<TransactionStatus> getStates() {
        return states;
    }

    @Override
    public int getStateCount() {
        // Either 0 or 1, since bind puts at most the one status into the list.
        return states.size();
    }

    /**
     * The transaction has modifications pending; cleared by {@link #update(TransactionData)}.
     */
    public boolean getDirty() {
        return dirty;
    }

    /**
     * Notice {@link #getTimestamp()} may differ.
     *
     * @return the {@link TransactionData#timestamp} value.
     */
    public long getRawTimestamp() {
        return getData().timestamp;
    }

    public DdAccount getParent() {
        return parent;
    }

    /**
     * The {@link #amount}.
     */
    protected float getAmount() {
        return amount;
    }

    /**
     * Creates and caches a SpannableString containing the {@code amount + " " + description} text with formatting according to the transaction state.
     * <p>
     * Will be regenerated after {@link #update(TransactionData)}.
     *
     *
     * @param roColor color used for a non-negative amount of a transaction that is neither cancelled nor rejected.
     * @param pcColor color used for a cancelled or rejected transaction.
     */
    public CharSequence getFormattedText(int roColor, int pcColor) {
        // The colors of the first call are kept in the cache. Later calls with other colors return
        // the same text until update clears it.
        if (this.formattedText == null) {
            this.formattedText = buildStatusText(roColor, pcColor);
        }
        return formattedText;
    }

    /**
     * Returns the same String as {@link #getTransactionId()} but with color indication of the transaction state.
     * <p>
     * Cached.
     *
     * @param color the color applied for cancelled or rejected transactions.
     */
    public CharSequence getStatusLabel(int color) {
        if (statusLabel == null) {
            statusLabel = applyCancelColor(getTransactionId(), color);
        }
        return statusLabel;
    }

    /**
     * Returns the value of {@link #getStatusText(DateFormat)} with color indication of the state.
     * <p>
     * Cached.
     *
     * @param toBeColor the color for the {@link TransactionData.TransactionState.TransactionStateType#PENDING} and
     *                  {@link TransactionData.TransactionState.TransactionStateType#REJECTED} states.
     * @param redColor  the color for the {@link TransactionData.TransactionState.TransactionStateType#CANCELED} state.
     *
     * @see #getStatusText(DateFormat)
     */
    public CharSequence getColoredStatus(int toBeColor, int redColor) {
        if (coloredStatus == null) {
            // Same caching rule: the colors and date format of the first call win until update.
            coloredStatus = applyStateColor(getStatusText(dateFormat), toBeColor, redColor);
        }
        return coloredStatus;
    }

    /**
     * The state (status) message of the transaction.
     * <p>
     * Not cached.
     */
    public CharSequence getStatusMessage() {
        return getStatus().getMessage();
    }

    /**
     * A {@link String} representation of the month, updated with the {@link #getTimestamp()}.
     * <p>
     * Cached.
     *
     * @see #updateCalendarFields()
     * @see #timestamp
     */
    public String getMonthName() {
        if (monthName == null) {
            updateCalendarFields();
        }
        return monthName;
    }

    /**
     * A {@link String}, representation of the current day of month, updated with the {@link #getTimestamp()}.
     * <p>
     * Cached.
     *
     * @see #updateCalendarFields()
     * @see #timestamp
     */
    public String getDayOfMonth() {
        if (dayOfMonth == null) {
            updateCalendarFields();
        }
        return dayOfMonth;
    }

    /**
     * The timestamp text representation - a locale short date-and-time.
     * <p>
     * Cached.
     *
     * @see #timestamp
     * @see #dateFormat
     */
    public String getFormattedDate() {
        if (formattedDate == null) {
            // An unset timestamp (Long.MIN_VALUE) is formatted as is, not skipped.
            formattedDate = dateFormat.format(new Date(timestamp));
        }
        return formattedDate;
    }

    public void setParent(DdAccount parent) {
        this.parent = parent;
    }

    /**
     * Sets the flag showing this object state does not reflect the status on backed.
     */
    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    private void bind(T data, TransactionStatus status) {
        this.data = data;
        this.status = status;
        // Missing values keep the current ones. A null amount keeps the previous amount (NaN if
        // never set), and a null reference keeps the previous description. isComplete relies on
        // these unset markers.
        this.amount = data.amount != null ? data.amount : amount;
        this.description = coalesce(this.description, data.reference);
        // The shown timestamp comes from sequenceNumber, not data.timestamp; getRawTimestamp
        // returns the latter. For example, a sequenceNumber of -1 on the first bind leaves the
        // timestamp at Long.MIN_VALUE.
        this.timestamp = data.sequenceNumber < 0 ? this.timestamp : data.sequenceNumber;
        // The list holds the status only when it carries a message, otherwise it is empty.
        // Arrays.asList gives a fixed-size list.
        this.states = this.status.getMessage() != null
                ? Arrays.asList(this.status)
                : Collections.<TransactionStatus>emptyList();
        // A fresh status is created on each update that carries a state, and this back-reference
        // is set on it.
        status.setOwner(this);
    }

    private void initFromData(T data) {
        bind(data, new TransactionStatus(data.state));
    }

    /**
     * @return The result of concatenation {@link #getAmount()} with {@link #getDescription()} separated with {@code space}
     */
    private SpannableStringBuilder buildStatusText(int roColor, int pcColor) {
        // Float.toString prints the raw float, e.g. 12.5f gives "12.5" and an unset amount gives
        // "NaN".
        String text = description != null ? description : "";
        SpannableStringBuilder builder = new SpannableStringBuilder().append(Float.toString(amount))
                .append(" ")
                .append(text);
        // Shrinks only the description: for "12.5 Rent" the span runs from 5 to 9.
        builder.setSpan(new RelativeSizeSpan(0.8f), builder.length() - text.length(), builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (getState() == TransactionData.TransactionState.TransactionStateType.CANCELED ||
                getState() == TransactionData.TransactionState.TransactionStateType.REJECTED) {
            builder.setSpan(new StrikethroughSpan(), 0, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.setSpan(new ForegroundColorSpan(pcColor), 0, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            // In other states a negative amount, or NaN, gets no color span.
            if (amount >= 0) {
                builder.setSpan(new ForegroundColorSpan(roColor), 0, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return builder;
    }

    /**
     * Updates the {@link #timestamp}-dependent calendar fields - month name and day.
     *
     * @see #calendar
     */
    private void updateCalendarFields() {
        // The calendar is shared by all instances, so the time is set and both fields are read
        // within this one call. The month name uses the default locale at the time of the call.
        calendar.setTimeInMillis(timestamp);
        monthName = calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault());
        dayOfMonth = Integer.toString(calendar.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * A localized status text for the current state of the transaction.
     *
     * @see AppResources.StringKey#IBKEY_DIRECTDEBIT_REQUEST_AFFIRMED
     * @see AppResources.StringKey#IBKEY_DIRECTDEBIT_REQUEST_CANCELLED
     * @see AppResources.StringKey#IBKEY_DIRECTDEBIT_REQUEST_CONFIRMED
     * @see AppResources.StringKey#IBKEY_DIRECTDEBIT_REQUEST_PENDING
     * @see AppResources.StringKey#IBKEY_DIRECTDEBIT_REQUEST_PROCESSED
     * @see AppResources.StringKey#IBKEY_DIRECTDEBIT_REQUEST_REJECTED
     * @see AppResources.StringKey#IBKEY_DIRECTDEBIT_REQUEST_PROCESSING
     */
    protected String getStatusText(DateFormat dateFormat) {
        switch (getState()) {
            case AFFIRMED:
                return ResourceStrings.getString(AppResources.StringKey.IBKEY_DIRECTDEBIT_REQUEST_AFFIRMED);
            case CANCELED:
                return ResourceStrings.getString(AppResources.StringKey.IBKEY_DIRECTDEBIT_REQUEST_CANCELLED);
            case CONFIRMED:
                return ResourceStrings.getString(AppResources.StringKey.IBKEY_DIRECTDEBIT_REQUEST_CONFIRMED);
            case PENDING:
                return ResourceStrings.getString(AppResources.StringKey.IBKEY_DIRECTDEBIT_REQUEST_PENDING);
            case PROCESSED:
                return ResourceStrings.getString(AppResources.StringKey.IBKEY_DIRECTDEBIT_REQUEST_PROCESSED);
            case REJECTED:
                return ResourceStrings.getString(AppResources.StringKey.IBKEY_DIRECTDEBIT_REQUEST_REJECTED);
            case PROCESSING:
                return ResourceStrings.getString(AppResources.StringKey.IBKEY_DIRECTDEBIT_REQUEST_PROCESSING);
            default:
                // A state not listed above is logged and shown by its enum name.
                String message = "Unknown sate is arrived for an IB Key Transaction: " + getState();
                AppLog.error(message);
                return getState().toString();
        }
    }

    /**
     * Colorizes the given {@code text} with the given {@code color}.
     */
    private SpannableString colorize(CharSequence text, int color) {
        SpannableString result = new SpannableString(text);
        result.setSpan(new ForegroundColorSpan(color), 0, result.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return result;
    }

    /**
     * Colorizes the {@code text} with the given {@code color} for a cancelled or rejected transaction.
     * <p>
     * For other states the given {@code text} is returned unchanged.
     */
    protected CharSequence applyCancelColor(String text, int color) {
        return getState() == TransactionData.TransactionState.TransactionStateType.CANCELED ||
                getState() == TransactionData.TransactionState.TransactionStateType.REJECTED
                ? colorize(text, color)
                : text;
    }

    /**
     * Colorizes the {@code text} of a pending, rejected or cancelled transaction.
     * <p>
     * For other states the {@code text} is returned unchanged.
     */
    protected CharSequence applyStateColor(String text, int toBeColor, int redColor) {
        switch (getState()) {
            case PENDING:
                return colorize(text, toBeColor);
            case CANCELED:
                return colorize(text, redColor);
            case REJECTED:
                return colorize(text, toBeColor);
            default:
                return text;
        }
    }

    /**
     * Compares this transaction timestamps with another.
     *
     * @param that the transaction to compare with.
     *
     * @return the result of comparison.
     *
     * @see Long#compare(long, long)
     */
    public int compareByTimestamp(AbstractTransaction that) {
        // An unset timestamp (Long.MIN_VALUE) sorts before every set one.
        return Long.compare(this.getTimestamp(), that.getTimestamp());
    }

    /**
     * {@code true} if all their basic values are set: date, amount and reference.
     */
    public boolean isComplete() {
        // NaN and Long.MIN_VALUE are the unset markers from the field initializers; bind never
        // overwrites them with missing data.
        return !Float.isNaN(amount) && description != null && timestamp != Long.MIN_VALUE;
    }

    /**
     * Updates all the underlying state fields from the given {@code transaction} ones.
     *
     * @param transaction the details of the status to apply.
     */
    public void update(T transaction) {
        // Every cached text is dropped so the getters rebuild it from the new data. Per getDirty,
        // update is what clears the pending-modification flag.
        dirty = false;
        formattedText = null;
        statusLabel = null;
        coloredStatus = null;
        monthName = null;
        dayOfMonth = null;
        formattedDate = null;
        // A null state keeps the current status object and its message. Otherwise a new status is
        // built, which also applies simulateMissingMessages. Both paths go through bind, so
        // amount, description and timestamp still fall back to their old values.
        if (transaction.state != null) {
            initFromData(transaction);
        } else {
            bind(transaction, status);
        }
    }

    protected String coalesce(String oldText, String newText) {
        // A null new text keeps the old one.
        return newText != null ? newText : oldText;
    }

    protected abstract String getTransactionId();
}

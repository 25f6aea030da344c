/*
 * Immutable record of one transaction: timestamp, state, amount, reference and sequence number.
 * The nested TransactionState pairs a state type with a description. Its string-based constructor
 * maps a server code to TransactionStateType through fromCode, which throws
 * UnknownTransactionStateTypeException for any code it does not match.
 */
package AlvoVik;

public class TransactionData {
	// Holds data from transaction
	public final long timestamp;
	public final TransactionState state;
	/**
	 * Boxed, so the amount may be null.
	 */
	public final Float amount;
	public final String reference;
	public final long sequenceNumber;

	public TransactionData(long timestamp, TransactionState state, Float amount, String reference, long sequenceNumber) {
		this.timestamp = timestamp;
		this.state = state;
		this.amount = amount;
		this.reference = reference;
		this.sequenceNumber = sequenceNumber;
	}

	public static class TransactionState {
		private final TransactionStateType type;
		private final String description;

		public TransactionStateType getType() { return type; }

		public String getDescription() { return description; }

		/**
		 * Builds a state from its text code; an unmatched code throws before any field is set.
		 */
		protected TransactionState(String type, String description) throws TransactionStateType.UnknownTransactionStateTypeException {
			this(TransactionStateType.fromCode(type), description);
		}

		public TransactionState(TransactionStateType type, String description) {
			this.type = type;
			this.description = description;
		}

		@Override
		public String toString() {
			// Returns only the bare code, e.g. PENDING gives "PENDING", without the description.
			return this.type.code;
		}

		public static enum TransactionStateType {
			CONFIRMED("CONFIRMED"),
			PROCESSED("PROCESSED"),
			PENDING("PENDING"),
			AFFIRMED("AFFIRMED"),
			REJECTED("REJECTED"),
			CANCELED("CANCELED"),
			PROCESSING("PROCESSING");

			private final String code;

			private TransactionStateType(String code) {
				this.code = code;
			}

			/**
			 * Matching is exact and case-sensitive: "PENDING" maps to PENDING, but "pending" or
			 * null throws, with the code in the message.
			 */
			private static TransactionStateType fromCode(String code) throws UnknownTransactionStateTypeException {
				if (CONFIRMED.code.equals(code)) {
					return CONFIRMED;
				} else if (PROCESSED.code.equals(code)) {
					return PROCESSED;
				} else if (PENDING.code.equals(code)) {
					return PENDING;
				} else if (AFFIRMED.code.equals(code)) {
					return AFFIRMED;
				} else if (REJECTED.code.equals(code)) {
					return REJECTED;
				} else if (CANCELED.code.equals(code)) {
					return CANCELED;
				} else if (PROCESSING.code.equals(code)) {
					return PROCESSING;
				} else {
					throw new UnknownTransactionStateTypeException(code);
				}
			}

			public static class UnknownTransactionStateTypeException extends Exception {
				/**
				 * Private, so only code inside the enclosing TransactionData can construct it.
				 */
				private UnknownTransactionStateTypeException(String typeCode) {
					super("Unknown Transaction State Type code arrived: " + typeCode);
				}
			}
		}
	}
}

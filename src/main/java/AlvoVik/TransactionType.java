package AlvoVik;

/**
 * How a debit card payment is made: online (pre-authorized from the app) or in person at a
 * merchant's terminal.
 */
public enum TransactionType {
    ONLINE,
    IN_PERSON
}

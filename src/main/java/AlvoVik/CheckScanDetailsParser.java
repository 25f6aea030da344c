package AlvoVik;

import org.json.JSONObject;

/**
 * Reads a check as the server reports it: its request id, state, amount, the time it was deposited
 * and its bank data.
 */
final class CheckScanDetailsParser {
    private CheckScanDetailsParser() {
    }

    static CheckScanDetails parse(JSONObject json)
            throws TransactionData.TransactionState.TransactionStateType.UnknownTransactionStateTypeException {
        return new CheckScanDetails(json.optLong("request_id"),
                new TransactionData.TransactionState(json.optString("state", null), json.optString("state_desc", null)),
                json.has("amount") ? (float) json.optDouble("amount") : null, json.optString("description", null),
                json.optLong("time", -1), json.optString("check_number", null), json.optString("account_number", null),
                json.optString("routing_number", null), json.optString("status_message", null));
    }
}

package AlvoVik;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A brokerage account with its direct debit requests and deposited checks.
 */
public class DirectDebitAccount {
    public final String systemAccountId;
    public final String accountId;
    public final String client;
    public final boolean directDebitAllowed;
    public final boolean depositCheckEligible;
    public final boolean checksAllowed;
    public final String alias;
    public final int ordinal;
    public final TransactionInfo[] requests;
    public final CheckScanDetails[] checks;

    public DirectDebitAccount(String systemAccountId, String accountId, String client, boolean directDebitAllowed,
                              boolean depositCheckEligible, boolean checksAllowed, String alias, int ordinal,
                              TransactionInfo[] requests, CheckScanDetails[] checks) {
        this.systemAccountId = systemAccountId;
        this.accountId = accountId;
        this.client = client;
        this.directDebitAllowed = directDebitAllowed;
        this.depositCheckEligible = depositCheckEligible;
        this.checksAllowed = checksAllowed;
        this.alias = alias;
        this.ordinal = ordinal;
        this.requests = requests;
        this.checks = checks;
    }

    /** An account as the server reports it; its requests and checks only when the server listed them. */
    static DirectDebitAccount fromJson(JSONObject json)
            throws JSONException, TransactionData.TransactionState.TransactionStateType.UnknownTransactionStateTypeException {
        JSONArray requestList = json.optJSONArray("requests");
        TransactionInfo[] requests = null;
        if (requestList != null) {
            requests = new TransactionInfo[requestList.length()];
            for (int i = 0; i < requests.length; i++) {
                requests[i] = TransactionInfo.fromJson(requestList.getJSONObject(i));
            }
        }
        JSONArray checkList = json.optJSONArray("checks");
        CheckScanDetails[] checks = null;
        if (checkList != null) {
            checks = new CheckScanDetails[checkList.length()];
            for (int i = 0; i < checks.length; i++) {
                checks[i] = CheckScanDetailsParser.parse(checkList.getJSONObject(i));
            }
        }
        return new DirectDebitAccount(json.optString("ib_acct_id", null), json.getString("acct_id"), json.optString("client", null),
                json.optBoolean("dd_allowed"), json.optBoolean("check_eligible"), json.optBoolean("is_disclaimer_signed"),
                json.optString("alias", null), json.optInt("ordinal", Integer.MAX_VALUE), requests, checks);
    }
}

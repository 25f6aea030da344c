package AlvoVik;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An account that checks can be deposited to; checksAllowed once the user reviewed the deposit
 * disclaimer for it.
 */
public class CheckScanAccount {
    public final String accountId;
    public final boolean checksAllowed;
    public final String alias;

    public CheckScanAccount(String accountId, boolean checksAllowed, String alias) {
        this.accountId = accountId;
        this.checksAllowed = checksAllowed;
        this.alias = alias;
    }

    /** An account as the server reports it (and as it is kept in the settings). */
    static CheckScanAccount fromJson(JSONObject json) throws JSONException {
        return new CheckScanAccount(json.getString("account_id"), json.optBoolean("is_disclaimer_signed"), json.optString("alias", null));
    }
}

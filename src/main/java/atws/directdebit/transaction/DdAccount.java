/*
 * Wraps an SDK direct debit account for list display and for passing between Android components as
 * a Parcelable. The public constructor turns the SDK's request and check arrays into
 * NestedTransaction and DdCheck objects that point back to this account. The Parcel constructor
 * reads the fields in the exact order writeToParcel writes them, then reattaches those
 * back-references. The display name is built on first use and cached.
 */
package atws.directdebit.transaction;

import AlvoVik.DirectDebitAccount;

import android.os.Parcel;
import android.os.Parcelable;

import utils.AppLog;

import atws.ibkey.check.DdCheck;
import atws.shared.AppResources;
import atws.shared.resources.ResourceStrings;
import utils.ItemList;

public class DdAccount extends ItemList.Item implements
        Parcelable, DdActionEvent {
    private final DirectDebitAccount account;
    private final NestedTransaction[] requests;
    private final DdCheck[] checks;
    /**
     * Cached by buildDisplayName on first use; it is not written to the parcel, so a restored
     * instance rebuilds it.
     */
    private String displayName;

    /**
     * Android uses this to rebuild instances through the private Parcel constructor.
     */
    public static final Parcelable.Creator<DdAccount> CREATOR = new Creator<DdAccount>() {

        @Override
        public DdAccount createFromParcel(Parcel source) {
            return new DdAccount(source);
        }

        @Override
        public DdAccount[] newArray(int size) {
            return new DdAccount[size];
        }
    };

    public String getAccountId() {
        return account.accountId;
    }

    @Override
    public int getItemType() {
        return 0;
    }

    public String getDisplayName() {
        return displayName != null ? displayName : buildDisplayName();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public boolean hasRequests() {
        // Null means the SDK sent no request array; an empty array still counts as having
        // requests.
        return requests != null;
    }

    public boolean isDirectDebitAllowed() {
        return account.directDebitAllowed;
    }

    public boolean isDepositCheckEligible() {
        // Eligibility is expected to match whether requests exist. An eligible account with null
        // requests, or an ineligible one with requests, is logged, but the SDK flag is still
        // returned unchanged.
        if ((requests == null) == account.depositCheckEligible) {
            AppLog.err("account.depositCheckEligible is " + account.depositCheckEligible + ", but m_requests = " + requests);
        }
        return account.depositCheckEligible;
    }

    public String getAlias() {
        return account.alias;
    }

    public NestedTransaction[] getRequests() {
        return requests;
    }

    public DdCheck[] getChecks() {
        return checks;
    }

    /**
     * Each wrapped request and check gets this account as its parent. Null SDK arrays stay null
     * rather than becoming empty arrays.
     */
    public DdAccount(DirectDebitAccount ddAccount) {
        account = ddAccount;
        if (ddAccount.requests != null) {
            requests = new NestedTransaction[ddAccount.requests.length];
            for (int requestIdx = 0; requestIdx < requests.length; ++requestIdx) {
                requests[requestIdx] = new NestedTransaction(ddAccount.requests[requestIdx], this);
            }
        } else {
            requests = null;
        }
        if (ddAccount.checks != null) {
            checks = new DdCheck[ddAccount.checks.length];
            for (int checkIdx = 0; checkIdx < checks.length; ++checkIdx) {
                checks[checkIdx] = new DdCheck(ddAccount.checks[checkIdx], this);
            }
        } else {
            checks = null;
        }
    }

    private DdAccount(Parcel in) {
        final String systemAccountId = in.readString();
        final String accountId = in.readString();
        final String client = in.readString();
        final boolean directDebitAllowed = in.readByte() != 0;
        final boolean depositCheckEligible = in.readByte() != 0;
        final boolean checksAllowed = in.readByte() != 0;
        final String alias = in.readString();
        final int ordinal = in.readInt();
        // The typed arrays come after the eight scalar fields in the stream. Reading in any other
        // order than writeToParcel wrote would misread every later value.
        requests = in.createTypedArray(NestedTransaction.CREATOR);
        checks = in.createTypedArray(DdCheck.CREATOR);
        // Nested requests and checks are passed as null because this object keeps them in its own
        // arrays, not in the rebuilt SDK account.
        account = new DirectDebitAccount(
                systemAccountId,
                accountId,
                client,
                directDebitAllowed,
                depositCheckEligible,
                checksAllowed,
                alias,
                ordinal, null, null);
        // Parent links are not written to the parcel, so they are restored here once both arrays
        // exist.
        if (requests != null) {
            for (int requestIdx = requests.length - 1; requestIdx >= 0; --requestIdx) {
                requests[requestIdx].setParent(this);
            }
        }
        if (checks != null) {
            for (int checkIdx = checks.length - 1; checkIdx >= 0; --checkIdx) {
                checks[checkIdx].setParent(this);
            }
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(account.systemAccountId);
        dest.writeString(account.accountId);
        dest.writeString(account.client);
        dest.writeByte((byte) (account.directDebitAllowed ? 1 : 0));
        dest.writeByte((byte) (account.depositCheckEligible ? 1 : 0));
        dest.writeByte((byte) (account.checksAllowed ? 1 : 0));
        dest.writeString(account.alias);
        dest.writeInt(account.ordinal);
        // A null array is written as null, so createTypedArray gives null again and hasRequests
        // answers the same after a round trip.
        dest.writeTypedArray(requests, flags);
        dest.writeTypedArray(checks, flags);
    }

    private String buildDisplayName() {
        // Assigns and returns in one step, so later getDisplayName calls reuse the cached text.
        // For account id U1 the result is the ACCOUNT_CAPS resource string, a space, then U1.
        return displayName = ResourceStrings.getString(AppResources.StringKey.ACCOUNT_CAPS) + " " + account.accountId;
    }
}

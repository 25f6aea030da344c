/*
 * Manual cancel time dialog used when closing a cash balance. The currency symbol and order origin
 * are stored in the fragment's argument bundle. When the dialog listener fires, the activity
 * currently shown opens the close-currency bottom sheet with those values and the chosen time in
 * milliseconds.
 */
package atws.activity.orders;

import android.app.Activity;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import account.Account;
import atws.activity.fxconversion.CloseCurrencyBottomSheetFragment;
import atws.app.R;
import atws.shared.app.AppHolder;

/**
 * Dialog to set the manual cancel time when closing a cash balance.
 */
public class CashBalanceManualCancelTimeDialog extends ManualCancelTimeDialog {
    /**
     * Bundle keys written by setCashBalanceCloseInitialArguments and read back by the runnable
     * installed in onStart.
     */
    public static final String CLOSED_CURRENCY_SYMBOL = "CLOSED_CURRENCY_SYMBOL";
    public static final String ORDER_ORIGIN = "ORDER_ORIGIN";

    @Override
    public void onStart() {
        super.onStart();
        // The listener is reinstalled on every start. Its runnable reads the arguments only when
        // it runs, so setCashBalanceCloseInitialArguments must have been called before the dialog
        // is confirmed.
        setOnAlertDialogFragmentListener(createOnAlertDialogFragmentListener(new Runnable() {
            @Override
            public void run() {
                Activity a = AppHolder.instance().getCurrentActivity();
                // Only a FragmentActivity can supply the support fragment manager the bottom sheet
                // needs. For any other current activity, nothing opens.
                if (a instanceof FragmentActivity) {
                    CloseCurrencyBottomSheetFragment.openCloseCurrencyBottomSheet(
                            a,
                            ((FragmentActivity) a).getSupportFragmentManager(),
                            getArguments().getString(CLOSED_CURRENCY_SYMBOL),
                            getArguments().getString(ORDER_ORIGIN),
                            getValuesInMilliSeconds(),
                            null);
                }
            }
        }, null, null));
    }

    public void setCashBalanceCloseInitialArguments(Account pAccount, String closedCurrencySymbol, String orderOrigin) {
        Bundle args = new Bundle();
        args.putString(CLOSED_CURRENCY_SYMBOL, closedCurrencySymbol);
        args.putString(ORDER_ORIGIN, orderOrigin);
        // Hands the same bundle to the base setInitialArguments, together with the
        // MANUAL_ORDER_TIME and CLOSE_BALANCE string resources.
        super.setInitialArguments(args, pAccount, R.string.MANUAL_ORDER_TIME, R.string.CLOSE_BALANCE);
    }
}

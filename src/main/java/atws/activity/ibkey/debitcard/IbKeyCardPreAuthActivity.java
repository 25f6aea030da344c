package atws.activity.ibkey.debitcard;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import atws.activity.ibkey.IbKeyActivity;

/**
 * Pre-authorizes the debit card for the amount the user wants to spend; opened by a payment pushed to the device,
 * it asks to authorize that payment.
 */
public class IbKeyCardPreAuthActivity extends IbKeyActivity<IbKeyCardBaseController> {
    private static final String PUSHED_PAYMENT = "IbKeyCardPreAuthActivity.pushedPayment";

    public static void startCardPreAuthActivity(Context context) {
        context.startActivity(new Intent(context, IbKeyCardPreAuthActivity.class));
    }

    /** The screen of a payment made with the card at a merchant, pushed to the device. */
    public static Intent pushedPaymentIntent(Context context, String prn, String merchant, String amount, String transCode) {
        return new Intent(context, IbKeyCardPreAuthActivity.class)
                .putExtra(PUSHED_PAYMENT, IbKeyCardPushPreAuthController.createArguments(prn, merchant, amount, transCode));
    }

    @Override
    protected IbKeyCardBaseController createController(Bundle savedInstanceState, IbKeyActivity activity, int containerId) {
        Bundle payment = getIntent().getBundleExtra(PUSHED_PAYMENT);
        return payment != null ? new IbKeyCardPushPreAuthController(savedInstanceState, activity, containerId, payment)
                : new IbKeyCardPreAuthController(savedInstanceState, activity, containerId);
    }
}

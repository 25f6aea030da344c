package atws.activity.ibkey.debitcard;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import atws.activity.ibkey.IbKeyActivity;

/**
 * Pre-authorizes the debit card for the amount the user wants to spend.
 */
public class IbKeyCardPreAuthActivity extends IbKeyActivity<IbKeyCardPreAuthController> {

    public static void startCardPreAuthActivity(Context context) {
        context.startActivity(new Intent(context, IbKeyCardPreAuthActivity.class));
    }

    @Override
    protected IbKeyCardPreAuthController createController(Bundle savedInstanceState, IbKeyActivity activity, int containerId) {
        return new IbKeyCardPreAuthController(savedInstanceState, activity, containerId);
    }
}

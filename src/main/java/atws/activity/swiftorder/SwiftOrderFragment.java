/*
 * Displays the swift order page and implements the SwiftOrderView callbacks that its subscription
 * invokes. The subscription is looked up under the SWIFT_ORDER key and reused only when it belongs
 * to the conidex in the fragment arguments. The callbacks open the snapshot dialog or pass the
 * working-order count to the host activity. The subscription is cleaned up when the fragment is
 * destroyed.
 */
package atws.activity.swiftorder;

import android.app.Activity;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import utils.AppLog;

import atws.activity.webdrv.WebDrivenFragment;
import atws.activity.webdrv.WebDrivenSubscription;
import atws.app.R;
import atws.app.SubscriptionKeys;
import atws.shared.activity.snapshot.SnapshotDialog;
import atws.shared.resources.ResourceStrings;

/**
 * Fragment which displays the swift.html page.
 */
public class SwiftOrderFragment extends WebDrivenFragment<SwiftOrderSubscription> implements SwiftOrderView {

  @Override
  protected WebDrivenSubscription locateOrCreateSubscription(Bundle savedInstanceState) {
    // If a subscription already stored for one contract is found while the arguments name another,
    // the conflict is logged and a fresh subscription is built for the arguments' conidex.
    SwiftOrderSubscription subscription = (SwiftOrderSubscription) locateSubscription(SubscriptionKeys.SWIFT_ORDER);
    String conidex = getArguments().getString("atws.activity.conidExchange");
    if (subscription == null) {
      subscription = new SwiftOrderSubscription(conidex);
    } else {
      String conid = subscription.getConidex();
      if (!AppLog.isEqual(conid, conidex)) {
        AppLog.warn(String.format("SwiftOrderFragment.locateOrCreateSubscription subscription conid conflict %s vs %s", conid, conidex));
        subscription = new SwiftOrderSubscription(conidex);
      }
    }
    return subscription;
  }

  @Override
  public void showSnapshotDialog() {
    final Activity activity = getActivity();
    if (activity != null) {
      // The dialog is posted to the UI thread because the subscription calls this while handling
      // page messages. When the fragment is detached, getActivity() is null and nothing is shown.
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          String conidExchange = getArguments().getString("atws.activity.conidExchange");
          String bboExchange = getArguments().getString("atws.activity.bbo_exchange");
          SnapshotDialog.showWithoutLegs(activity, conidExchange, bboExchange);
        }
      });
    }
  }

  @Override
  protected String privacyModeWarningText() {
    return ResourceStrings.getString(R.string.PRIVACY_MODE_GENERAL_WARNING, ResourceStrings.getString(R.string.ORDER_ENTRY_WHEEL));
  }

  @Override
  public void showConsolidatedDialog() {
    // The consolidated request shows the same snapshot dialog.
    showSnapshotDialog();
  }

  @Override
  public void updateLiveOrders(String workingQty) {
    FragmentActivity activity = getActivity();
    // The instanceof test is also false for a null activity, so counts reported after detach are
    // dropped.
    if (activity instanceof SwiftOrderActivity) {
      ((SwiftOrderActivity) activity).updateLiveOrderText(workingQty);
    }
  }

  @Override
  protected void onDestroyGuarded() {
    super.onDestroyGuarded();
    // cleanUp(true) runs after the base teardown, and only if a subscription was attached.
    SwiftOrderSubscription m_swiftOrderSubscription = (SwiftOrderSubscription) getSubscription();
    if (m_swiftOrderSubscription != null) {
      m_swiftOrderSubscription.cleanUp(true);
    }
  }

  @Override
  protected int privacyModeWarningDialogId() {
    return 171;
  }
}

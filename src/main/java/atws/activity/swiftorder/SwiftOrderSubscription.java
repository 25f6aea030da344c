/*
 * Connects the swift.html page to the app's Control layer for a single contract. The constructor
 * resolves the contract's OrderRecord and registers the subscription under its key. subscribe adds
 * an OrderModel listener to that record, and onDetach removes it. buildSubscriptionMessage routes
 * incoming messages by their "T" field: HS replies with theme and language attributes, BT echoes
 * the payload, BC caches and forwards the working quantity, PR handles prompts and the close-tool
 * URI, and any other type is ignored. m_workingQty caches the last reported quantity so that a
 * view attaching later sees it immediately.
 */
package atws.activity.swiftorder;

import android.app.Activity;

import utils.AppLog;

import atws.activity.base.ActivityListener;
import atws.activity.webdrv.CexRequest;
import atws.activity.webdrv.WebDrivenCallbacks;
import atws.activity.webdrv.WebDrivenSubscription;
import atws.app.SubscriptionKeys;
import atws.shared.app.AppHolder;
import atws.shared.model.OrderModel;

import columns.ColumnIds;
import columns.ColumnSpec;

import webapp.WebAppComponentType;
import webapp.WebAppFileDescriptor;
import webapp.WebAppHandshakePayload;
import webapp.WebAppSubscriptionPayload;

import java.util.ArrayList;

import app.control.Control;
import app.control.OrderRecord;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Allocates resources for swift.html page.
 * Implements communication model with swift.html page.
 */
public class SwiftOrderSubscription extends WebDrivenSubscription<SwiftOrderActivity> {

  /**
   * Resolved once in the constructor. subscribe, onDetach and onAccountUpdate dereference it
   * without a null check.
   */
  private final OrderRecord m_contract;
  private final String m_conid;
  /**
   * Set in onAttach and cleared in onConsumerDetached; every use checks it for null first.
   */
  private SwiftOrderView m_orderListener;
  private OrderModel m_contractListener;
  private static final ColumnSpec columnSpec;
  /**
   * Null until a contract_data message arrives, and null again whenever such a message has no
   * working_qty.
   */
  private String m_workingQty = null;

  static {
    // One default column set shared by all instances.
    columnSpec = new ColumnSpec(ColumnIds.DEFAULT);
  }

  SwiftOrderSubscription(String conidex) {
    super(SubscriptionKeys.SWIFT_ORDER);
    m_conid = conidex;
    m_contract = Control.getInstance().findContractByConid(m_conid);
    // Registration happens after the fields are set, so a lookup by key sees a complete object.
    SubscriptionKeys.register(this);
  }

  @Override
  protected WebAppComponentType.WebAppComponentKind getMarketParams() {
    return WebAppComponentType.WebAppComponentKind.SWIFT;
  }

  @Override
  protected WebAppHandshakePayload getProtocol() {
    return new CexRequest("1", null, m_conid);
  }

  @Override
  protected WebAppSubscriptionPayload getHandshakeInfo() {
    ArrayList<WebAppFileDescriptor> fileDescriptions = new ArrayList<>();
    fileDescriptions.add(createSubscriptionInfo());
    // Only one file descriptor is sent, which is why onFileList ignores the file list.
    return new WebAppSubscriptionPayload("1", fileDescriptions, null);
  }

  @Override
  protected String getSubscriptionName() {
    return "swift.html";
  }

  @Override
  protected void onDetach() {
    super.onDetach();
    m_contract.removeListener(m_contractListener);
  }

  @Override
  protected void onAttach(ActivityListener listener) {
    m_orderListener = (SwiftOrderView) listener;
    // Pushes the cached quantity before the base attach runs, so a recreated screen shows the last
    // count at once; null resets the label.
    m_orderListener.updateLiveOrders(m_workingQty);
    super.onAttach(listener);
  }

  @Override
  protected void onConsumerDetached(ActivityListener listener) {
    m_orderListener = null;
    super.onConsumerDetached(listener);
  }

  /**
   * Process the messages coming out of swift.html and decides on the appropriate
   * action to take on the Control side.
   */
  @Override
  protected String buildSubscriptionMessage(JSONObject outerJSON) {
    String ret = null;
    try {
      // "P" is read before "T", so every message type, including HS, needs a "P" object. A missing
      // key throws JSONException, which is logged, and null is returned.
      JSONObject P = outerJSON.getJSONObject("P");
      String T = outerJSON.getString("T");
      JSONObject jsonObj = new JSONObject();
      if (T.equals("HS")) {
        // The HS reply has the form {"action":"setAttribs","data":{...theme and language...}}.
        JSONObject themeMsg = addLanguageParam(addThemeParam(new JSONObject()));
        jsonObj.put("action", "setAttribs");
        jsonObj.put("data", themeMsg);

      } else if (T.equals("BT")) {
        // the payload is sent back unchanged
        jsonObj = P;
      } else if (T.equals("BC")) {
        String action = P.getString("action");
        JSONObject dataObj = P.getJSONObject("data");
        if (AppLog.isEqual(action, "contract_data")) {
          // For example, data {"working_qty":"3"} caches "3". jsonObj stays empty, so a BC message
          // answers the page with "{}".
          m_workingQty = dataObj.has("working_qty") ? dataObj.getString("working_qty") : null;
          if (m_orderListener != null) {
            m_orderListener.updateLiveOrders(m_workingQty);
          }
        }
      } else if (T.equals("PR")) {
        String action = P.getString("action");
        JSONObject pageData = P.getJSONObject("data");
        if (AppLog.isEqual(action, "prompt")) {
          handleAlert(pageData);
        } else if (AppLog.isEqual(action, "server")) {
          // optString returns an empty string rather than null for a missing key. Only the exact
          // close-tool URI finishes the activity.
          String uri = pageData.optString("param");
          if (uri != null) {
            if (uri.equals("tws://closetool/")) {
              Activity activeActivity = getActivity();
              if (activeActivity != null) {
                activeActivity.finish();
              }
            }
          }
        }
        // PR messages never produce a reply.
        return null;
      } else {
        return null;
      }
      ret = jsonObj.toString();
    } catch (JSONException e) {
      AppLog.log(e.getMessage(), true);
    }
    return ret;
  }

  /**
   * Handles data sent to swift.html: user message input is wrapped and returned,
   * consolidated and snapshot actions show the matching dialog.
   */
  @Override
  protected String extractAction(JSONObject outer, String act) throws JSONException {
    JSONObject json = new JSONObject();
    if (act.equals("user_msg_input")) {
      buildInMessage(json, outer);
      return json.toString();

    } else if (act.equals("twsaction")) {
      // The dialogs open only while a view is attached. A data object without "user_action" throws
      // JSONException to the caller, and unknown actions do nothing.
      JSONObject data = outer.optJSONObject("data");
      if (data != null) {
        String action = data.getString("user_action");
        if (m_orderListener != null) {
          if (action.equals("consolidated")) {
            m_orderListener.showConsolidatedDialog();
          } else if (action.equals("snapshot")) {
            m_orderListener.showSnapshotDialog();
          }
        }
      }
    } else if (!AppLog.isBlank(act)) {
      // Other non-blank types are logged and dropped, so the method returns null.
      AppLog.info(String.format("SwiftOrderSubscription.preProcessCustomSentData: ignoring type=%s( data=%s )", act, outer));
    }
    return null;
  }

  @Override
  protected void handleSentData(JSONObject json) {
    try {
      // Wraps the data as {"action":"user_msg_input","data":json} and feeds it back through
      // processWebAppMessage. Any throwable is rethrown unchanged.
      JSONObject obj = new JSONObject();
      obj.put("action", "user_msg_input");
      obj.put("data", json);
      String query = obj.toString();
      processWebAppMessage(query);
    } catch (Throwable e) {
      throw rethrow(e);
    }
  }

  @Override
  protected boolean isPersistent() {
    return true;
  }

  @Override
  protected void subscribe() {
    super.subscribe();
    // The OrderModel forwards each update of the contract's order record to onAccountUpdate.
    m_contractListener = new OrderModel(order -> onAccountUpdate(order), columnSpec);
    m_contract.addListener(m_contractListener);
  }

  @Override
  public void onFileList(JSONArray data, WebDrivenCallbacks callbacks) {
    // Do nothing - there's only one file in this subscription
  }

  String getConidex() {
    return m_conid;
  }

  private void onAccountUpdate(OrderRecord orderRecord) {
    // The first update whose status is non-null removes the listener, so later changes to the
    // record are not observed.
    if (orderRecord.getStatus() != null) {
      m_contract.removeListener(m_contractListener);
    }
  }

  // Rethrows any throwable without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // Because of erasure the cast does nothing at runtime, which lets checked exceptions escape
    // undeclared. The RuntimeException return type lets callers write "throw rethrow(e)".
    throw (T) thrown;
  }
}

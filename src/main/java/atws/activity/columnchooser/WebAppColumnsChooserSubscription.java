/*
 * Subscription that drives the columns chooser web page for one table layout. The layout id and
 * type, set through setLayout, feed the handshake payload and later decide where a saved selection
 * is stored. Incoming BT messages are passed on as their P object, while HS and any other type
 * give no message. For a selection action sent by the page, the chosen names become column
 * selections stored in the layout's columns model and persisted, and then the hosting activity is
 * finished.
 */
package atws.activity.columnchooser;

import android.widget.Toast;

import atws.activity.webdrv.WebDrivenCallbacks;
import atws.activity.webdrv.WebDrivenSubscription;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.tables.TableStateManager;
import atws.shared.app.DeviceInfo;
import atws.shared.columns.ColumnSelection;
import atws.shared.resources.ResourceStrings;
import atws.shared.ui.table.ColumnDescriptors;
import atws.ui.table.TableColumnLayoutRegistry;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.AppLog;
import utils.JsonUtils;

import webapp.WebAppComponentType;
import webapp.WebAppFileDescriptor;
import webapp.WebAppHandshakePayload;
import webapp.WebAppSubscriptionPayload;

public class WebAppColumnsChooserSubscription extends WebDrivenSubscription<WebAppColumnsChooserActivity> {
    /**
     * Null until setLayout is called; getProtocol and extractAction both read these, so they need
     * to be set before the handshake is built.
     */
    private String layoutId;
    private String layoutType;

    public void setLayout(String layoutId, String layoutType) {
        this.layoutId = layoutId;
        this.layoutType = layoutType;
    }

    public WebAppColumnsChooserSubscription(BaseSubscription.SubscriptionKey key) {
        super(key, WebDrivenSubscription.ReloadPolicy.ONLY_IF_NEEDED);

    }

    @Override
    protected String getSubscriptionName() {
        return "columns.html";
    }

    @Override
    protected WebAppComponentType.WebAppComponentKind getMarketParams() {
        return WebAppComponentType.WebAppComponentKind.COLUMN;
    }

    @Override
    protected WebAppHandshakePayload getProtocol() {
        // A new payload is built on each call, so it always reflects the layout set last.
        WebAppColumnsChooserHandshakePayload handshakePayload = new WebAppColumnsChooserHandshakePayload(layoutId, layoutType);
        if (AppLog.isDebug()) {
            AppLog.debug("WebAppColumnsChooserSubscription.handshakePayload: " + handshakePayload.toString());
        }
        return handshakePayload;
    }

    @Override
    protected WebAppSubscriptionPayload getHandshakeInfo() {
        List<WebAppFileDescriptor> fileList = new ArrayList<WebAppFileDescriptor>();
        fileList.add(createSubscriptionInfo());
        return new WebAppSubscriptionPayload("1", fileList, null);
    }

    @Override
    protected String buildSubscriptionMessage(JSONObject root) {
        // Stays null when parsing fails: a JSONException, such as a missing P or T key, is logged
        // and null is returned.
        String subscriptionMessage = null;
        try {
            JSONObject payload = root.getJSONObject("P");
            String messageType = root.getString("T");
            if (AppLog.isDebug()) {
                AppLog.debug(String.format("WebAppColumnsChooserSubscription.preProcessReceivedData: %s)", root));
            }
            // BT is matched ignoring case, HS only exactly.
            if (AppLog.isEqualIgnoreCase(messageType, "BT")) {
                subscriptionMessage = payload.toString();

            } else if (AppLog.isEqual(messageType, "HS")) {
                subscriptionMessage = null;
            } else {
                AppLog.warning(String.format("WebAppColumnsChooserSubscription.preProcessReceivedData: unexpected message type=\"%s\", %s", messageType, root));
                subscriptionMessage = null;
            }
        } catch (JSONException e) {
            AppLog.log(e.getMessage(), true);
        }
        return subscriptionMessage;
    }

    @Override
    protected String extractAction(JSONObject root, String action) throws JSONException {
        // Never reassigned, so every normal return is null.
        String monitoresMessage = null;
        if (AppLog.isDebug()) {
            AppLog.log(String.format("WebAppColumnsChooserSubscription.preProcessCustomSentData: %s ", root), true);
        }
        JSONObject data = JsonUtils.getObject(root, "data");
        if (AppLog.isEqual(action, "selection")) {
            WebAppColumnsChooserActivity activity = (WebAppColumnsChooserActivity) getActivity();
            JSONArray selection = data != null ? JsonUtils.getArray(data, "selected_columns") : null;
            // A missing or empty selected_columns array saves nothing and shows a failure toast.
            // Either way, the activity is then finished, so a selection action always closes the
            // chooser.
            if (selection != null && selection.length() > 0) {
                saveSelectedColumns(layoutId, layoutType, selection);
            } else {
                AppLog.warning(String.format("WebAppColumnsChooserHandshakePayload.saveSelectedColumns failed: empty structure \"%s->%s\"-> %s", layoutId, layoutType, root));
                if (activity != null) {
                    Toast.makeText(activity, ResourceStrings.getString(R.string.FAILED_TO_SAVE_COLUMNS), Toast.LENGTH_LONG).show();
                }
            }
            if (activity != null) {
                activity.finishWebAppActivity();
            }
        } else if (AppLog.isEqual(action, "beep")) {
            // nothing to do
        } else if (action.equals("logEntry")) {
            AppLog.log(data.getString("message"), true);
        } else if (!AppLog.isEmpty(action)) {
            AppLog.warning(String.format("WebAppColumnsChooserSubscription.preProcessCustomSentData: ignoring \"%s\"", root));
        }
        return monitoresMessage;
    }

    @Override
    protected void onMessage(JSONObject root, JSONObject payload) throws JSONException {
        super.onMessage(root, payload);
        String model = DeviceInfo.getInstance().getModel();
        // Only on a simulator whose model starts with one of the two listed prefixes is a logger
        // action sent back to the page after each message.
        if (DeviceInfo.isSimulatorActive() && (model.startsWith("SM-G960") || model.startsWith("SM-G965"))) {
            setLoggerLevel();
        }

    }

    @Override
    public void onFileList(JSONArray fileList, WebDrivenCallbacks consumer) {
        AppLog.warning(String.format("WebAppColumnsChooserSubscription.filesReceived: fileList=%s, consumer=%s)", fileList, consumer));
    }

    @Override
    protected void handleSentData(JSONObject root) {
        AppLog.warning(String.format("WebAppColumnsChooserSubscription.replyToPrompt: data=%s)", root));
    }

    /**
     * Each name is resolved against the descriptors for the layout type. Names that no longer
     * resolve, or that throw while being read, are dropped with a log entry, so the stored list
     * can be shorter than the input. The model's selection is then replaced and the table state
     * saved, even when every name was dropped.
     */
    public static void saveSelectedColumns(String layoutId, String layoutType, JSONArray selection) {
        List<ColumnSelection> columns = new ArrayList<ColumnSelection>();
        for (int i = 0; i < selection.length(); i++) {
            try {
                String colName = selection.getString(i);
                ColumnSelection col = new ColumnSelection(colName, ColumnDescriptors.forLayoutType(layoutType));
                if (col.getColumn() != null) {
                    columns.add(col);
                } else {
                    AppLog.warning(String.format("WebAppColumnsChooserSubscription.saveSelectedColumns: failed to save \"%s\" since already gone from column descriptor.", colName));
                }
            } catch (Exception e) {
                AppLog.error(e);
            }
        }
        AppLog.log(String.format("WebAppColumnsChooserHandshakePayload.saveSelectedColumns: \"%s->%s\"-> %s", layoutId, layoutType, columns), true);
        TableColumnLayoutRegistry.getInstance().getColumnsModel(layoutType, layoutId).setSelectedColumns(columns);
        TableStateManager.getInstance().save();
    }

    /**
     * Builds an object with action logger and a data object holding logLevel, and sends it only
     * when a consumer is attached; otherwise nothing is sent.
     */
    private void setLoggerLevel() throws JSONException {
        JSONObject loggerObj = new JSONObject();
        JSONObject data = new JSONObject();
        loggerObj.put("action", "logger");
        data.put("logLevel", "S9");
        loggerObj.put("data", data);
        WebDrivenCallbacks consumer = getConsumer();
        if (consumer != null) {
            consumer.sendToWebApp(loggerObj.toString());
        }
    }
}

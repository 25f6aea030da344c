/*
 * Requests and stores the columns.json descriptor file that maps column keys to ids. The
 * constructor sends the stored descriptor only when isFileCached accepts it, and null otherwise.
 * handleDescriptorResponse accepts a DL response, saves the columns.json contents it carries and
 * calls initColumnWrappers. That method reads the stored file, initialises ColumnIdMapping and
 * creates the REST web app descriptors, refreshing persistent data in read-only state.
 */
package atws.activity.columnchooser;

import atws.activity.webdrv.RestWebAppDescriptor;
import atws.activity.webdrv.WebDrivenSubscription;
import atws.shared.persistent.ColumnDataStore;
import atws.shared.persistent.FileDescriptorStore;
import atws.shared.persistent.PersistentAccess;

import app.control.Control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mapping.ColumnIdMapping;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.AppLog;

import webapp.WebAppFileDescriptor;
import webapp.WebAppSubscriptionPayload;

/**
 * Subscription payload requesting the "columns.json" descriptor file for the Web App.
 */
public class WebAppColumnsDescriptorDownloadPayload extends WebAppSubscriptionPayload {

    public WebAppColumnsDescriptorDownloadPayload() {
        super("1", buildDescriptors(), Arrays.asList(new String[]{"W", "CDS", "COMBINE_NEWLINE"}));
    }

    private static List<WebAppFileDescriptor> buildDescriptors() {
        String fileDescriptor = FileDescriptorStore.getInstance().getDescriptor("columns.json");
        if (!WebDrivenSubscription.isFileCached("columns.json", fileDescriptor)) {
            fileDescriptor = null;
        }
        WebAppFileDescriptor fileDesc = new WebAppFileDescriptor("columns.json", fileDescriptor);
        return new ArrayList<WebAppFileDescriptor>(Arrays.asList(new WebAppFileDescriptor[]{fileDesc}));
    }

    /**
     * Applies the same test as buildDescriptors, so it is true exactly when the constructor would
     * send a non-null descriptor.
     */
    public static boolean isDescriptorValid() {
        String fileDescriptor = FileDescriptorStore.getInstance().getDescriptor("columns.json");
        return WebDrivenSubscription.isFileCached("columns.json", fileDescriptor);
    }

    public static void handleDescriptorResponse(JSONObject jsonResponse) throws JSONException {
        String respType = jsonResponse.getString("T");
        if (respType.equals("DL")) {
            JSONObject payload = jsonResponse.getJSONObject("P");
            JSONArray fileList = payload.getJSONArray("FL");
            // Entries other than columns.json are only logged and do not stop the loop.
            for (int i = 0; i < fileList.length(); i++) {
                JSONObject fileDescObj = fileList.getJSONObject(i);
                String file = fileDescObj.getString("FN");
                if (AppLog.isEqualIgnoreCase(file, "columns.json")) {
                    // Contents are saved only when a JD field is present and non-empty.
                    // initColumnWrappers still runs for every columns.json entry, including one
                    // without data.
                    if (fileDescObj.has("JD")) {
                        // FV is stored as the content type beside the file contents.
                        String contentType = fileDescObj.getString("FV");
                        String fileContents = fileDescObj.getString("JD");
                        if (AppLog.isEmpty(fileContents)) {
                            AppLog.warning(String.format("Received file contents are null! file=%s( data= %s)", file, jsonResponse));
                        } else {
                            FileDescriptorStore.getInstance().save("columns.json", contentType, fileContents);
                        }
                    }
                    initColumnWrappers();
                } else {
                    AppLog.warning(String.format("WebAppColumnsDescriptorDownloadPayload.handleFileDescriptorResponse: unexpected file=%s( data= %s)", file, jsonResponse));
                }
            }
        } else {
            AppLog.warning(String.format("WebAppColumnsDescriptorDownloadPayload.handleFileDescriptorResponse: unexpected type=%s( data= %s)", respType, jsonResponse));
        }
    }

    public static void initColumnWrappers() {
        try {
            String fileContent = ColumnDataStore.instance().readFile("columns.json");
            // Null or empty contents skip every step below, leaving ColumnIdMapping as it was and
            // logging a warning.
            if (AppLog.isNotEmpty(fileContent)) {
                ColumnIdMapping.init(fileContent);
                // Persistent data is refreshed only in read-only state, and only after the new id
                // mapping has been initialised.
                if (Control.getInstance().getReadOnlyState().isEnabled()) {
                    PersistentAccess.refresh();
                }
                RestWebAppDescriptor.createDescriptors(fileContent);

            } else {
                AppLog.warning(String.format("Column data is null! Cannot initialize column wrappers. file=%s( data= %s)", "columns.json", fileContent));
            }
        } catch (Exception e) {
            AppLog.error(e);
        }
    }

}

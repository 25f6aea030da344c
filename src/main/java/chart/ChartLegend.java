package chart;

import org.json.JSONException;
import org.json.JSONObject;

import scanner.ScannerSaveRequest;
import scanners.ScannerDefinition;

/**
 * A scanner's definition: id, name and parameters (JSON). toString() / getParams() is the
 * parameters' JSON text, the PARAMS of a scanner run request.
 */
public class ChartLegend extends ScannerSaveRequest implements ScannerDefinition {
    private final String m_id;
    /** Read again from the parameters' text when the legend came through an intent (TaskIntents). */
    private transient JSONObject m_content;

    public ChartLegend(String id, String name, JSONObject params) {
        super(name, (params == null ? new JSONObject() : params).toString());
        m_id = id;
        m_content = params == null ? new JSONObject() : params;
    }

    public static ChartLegend create(String name, JSONObject params) {
        return new ChartLegend(params == null ? null : params.optString("id", null), name, params);
    }

    @Override
    public String getId() {
        return m_id;
    }

    @Override
    public JSONObject getContent() {
        if (m_content == null) {
            try {
                m_content = new JSONObject(getParams());
            } catch (JSONException e) {
                m_content = new JSONObject();
            }
        }
        return m_content;
    }
}

package scanners;

import java.util.Collections;
import java.util.List;

import model.ActivityModel;

/**
 * The result of running a scanner: its id and name, the contracts found, and whether it may only be
 * viewed (not saved).
 */
public class Scanner {
    private final String m_id;
    private final String m_name;
    private final boolean m_viewerOnly;
    private final List<ActivityModel> m_models;

    public Scanner(String id, String name, boolean viewerOnly, List<ActivityModel> models) {
        m_id = id;
        m_name = name;
        m_viewerOnly = viewerOnly;
        m_models = models == null ? Collections.<ActivityModel>emptyList() : models;
    }

    public String getId() { return m_id; }

    public String getName() { return m_name; }

    public List<ActivityModel> getModels() { return m_models; }

    @Override
    public String toString() {
        return "Scanner[" + m_id + " " + m_name + " " + m_models.size() + " found]";
    }
}

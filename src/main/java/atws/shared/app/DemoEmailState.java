package atws.shared.app;

import java.util.HashMap;
import java.util.Map;

/**
 * The server's answer on the e-mail addresses used for the demo login: for each, the state of its demo account
 * (as LaunchTracker.LaunchStatus names it).
 */
public class DemoEmailState {

    public enum Status { NEW, EXISTING, REQUESTED, UNKNOWN }

    private final Map<String, Status> m_statuses = new HashMap<>();

    public DemoEmailState(Map<String, Status> statuses) {
        for (Map.Entry<String, Status> e : statuses.entrySet()) {
            m_statuses.put(e.getKey().toLowerCase(), e.getValue());
        }
    }

    /** The address's status; an address the server does not know is new. */
    public Status status(String email) {
        Status s = email != null ? m_statuses.get(email.toLowerCase()) : null;
        return s != null ? s : Status.NEW;
    }
}

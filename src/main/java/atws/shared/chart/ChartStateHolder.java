package atws.shared.chart;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Chart view states (zoom, scroll) kept per chart while the session lasts.
 */
public class ChartStateHolder {
    private static final Map<String, Bundle> s_states = new HashMap<>();

    private ChartStateHolder() {
    }

    public static synchronized void clear() {
        s_states.clear();
    }
}

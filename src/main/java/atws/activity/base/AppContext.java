package atws.activity.base;

import atws.shared.util.ColorCache;
import atws.shared.util.FifthClickListener;

/**
 * The activity as the app-wide helpers use it: its color cache and its hot-key (fifth click) hooks.
 */
public interface AppContext extends ColorCache, FifthClickListener {
}

package atws.activity.base;

/**
 * An activity that wants to know whether a collapse of the stack reached its final target on it.
 */
public interface CollapseAware {
    void setCollapsed(boolean reached);
}

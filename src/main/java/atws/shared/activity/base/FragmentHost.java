package atws.shared.activity.base;

/**
 * An activity that hosts a stack of fragments.
 */
public interface FragmentHost {
    void popBackStack();
}

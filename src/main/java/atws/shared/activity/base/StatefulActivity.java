package atws.shared.activity.base;

/**
 * An activity that reports its lifecycle state.
 */
public interface StatefulActivity {
    ActivityStates states();
}

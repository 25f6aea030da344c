package atws.shared.persistent;

/**
 * The names (and addresses) the user gave alerts, remembered for the next ones.
 */
public interface AlertNameStore {
    void saveName(String name);
}

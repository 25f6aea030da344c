package atws.activity.closeallpositions;

/**
 * A screen that closes the positions of a combination's side (its buys or its sells).
 */
public interface CloseAllPositionsHost {
    void closeComboSide(boolean sell);
}

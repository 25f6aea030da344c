package atws.activity.closeallpositions;

/**
 * A screen from which the close-all screen is opened for the positions it shows.
 */
public interface CloseAllPositionsHost {
}

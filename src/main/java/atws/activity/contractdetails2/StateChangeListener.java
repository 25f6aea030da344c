/*
 * Pair of callbacks fired when a section begins and finishes a state change, with the source tag
 * and a selected flag.
 */
package atws.activity.contractdetails2;

public interface StateChangeListener {
    void onStateChangeStarted(String fromTag, RegularPortfolioAdapter section, boolean selected);

    void onStateChangeFinished(String fromTag, RegularPortfolioAdapter section, boolean selected);
}

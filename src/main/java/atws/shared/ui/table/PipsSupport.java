package atws.shared.ui.table;

/**
 * Pips: the last digits of a price that change most, shown larger.
 */
public final class PipsSupport {
    private PipsSupport() {
    }

    /** A view told how many digits of its price are pips. */
    public interface PipsListener {
        void pips(int numberOfPips);
    }
}

package utils;

import java.util.Collection;
import java.util.Vector;

/**
 * The chart periods offered for a study, in display order.
 */
public class PeriodList extends Vector<String> {

    public PeriodList() {
    }

    public PeriodList(Collection<String> periods) {
        super(periods);
    }
}

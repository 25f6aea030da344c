package atws.activity.exercise;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

import app.control.Control;
import app.ui.base.AbstractDataItem;
import messages.fields.FieldKeys;
import positions.ItemSource;

/**
 * An option position of the exercise list: its expiry (POSITION_EXPIRY, yyyyMMdd) and the days
 * left to it; an expired or closed one is inactive, and none can be acted on in a read-only session.
 */
public class OptionExerciseListRow extends AbstractDataItem {
    public OptionExerciseListRow(ItemSource source) {
        super(source);
    }

    /** Days from today to the expiry; a large number when it is unknown. */
    public long daysToExpiry() {
        String expiry = loadText(FieldKeys.POSITION_EXPIRY.getKey(), null);
        return expiry == null ? Long.MAX_VALUE
                : ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse(expiry, DateTimeFormatter.BASIC_ISO_DATE));
    }

    public boolean isInactive() {
        return isClosedRow() || daysToExpiry() < 0;
    }

    public boolean isReadOnly() {
        return Control.getInstance().getReadOnlyState().isReadOnlyAccess();
    }
}

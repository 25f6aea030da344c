/*
 * Table column that shows the description of option position rows, using a cell holder bound to
 * the TextView with id description.
 */
package atws.activity.exercise;

import android.view.View;
import android.widget.TextView;

import utils.AppLog;

import positions.OptionPositionRow;

import atws.app.R;
import atws.shared.ui.table.TableCell;
import atws.shared.ui.table.TableColumn;

import data.rows.OrderRowModel;

public class OptionDescriptionColumn extends TableColumn {

    public OptionDescriptionColumn() {
        super("no", Integer.MAX_VALUE, 3, R.id.description, new String[0]);
    }

    @Override
    public TableCell createCell(View parent) {
        return new OptionDescriptionCellHolder(parent);
    }

    private static class OptionDescriptionCellHolder extends TableCell {
        private final TextView descriptionView;

        OptionDescriptionCellHolder(View parent) {
            super(parent);
            descriptionView = (TextView) parent.findViewById(R.id.description);
        }

        @Override
        public final void bind(OrderRowModel model) {
            if ((model instanceof OptionPositionRow)) {
                // Rows of other types and rows with no position leave the view's text unchanged;
                // only the missing-position case is logged.
                OptionPositionRow row = (OptionPositionRow) model;
                if (row.getPosition() == null) {
                    AppLog.warn("no position for row: " + model);
                    return;
                }

                String s = row.getDescription();
                descriptionView.setText(AppLog.displayText(s));
            }
        }
    }

}

/*
 * Linear layout usable as a table row callback that always reports itself as unchecked.
 */
package atws.activity.converter;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import atws.shared.ui.table.TableRows;

public class InfoRowLayout extends LinearLayout implements TableRows.TableRowCallback {

    // Constructor

    public InfoRowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Override/implement

    @Override
    public boolean isChecked() {
        return false;
    }
}

package atws.shared.ui.table;

import android.content.Context;

import androidx.recyclerview.widget.DividerItemDecoration;

/** The line between a table list's rows. */
public class TableItemDecoration extends DividerItemDecoration {
    public TableItemDecoration(Context context) {
        super(context, VERTICAL);
    }
}

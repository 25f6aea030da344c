package atws.activity.columnchooser;

import android.app.Activity;
import android.content.Intent;

import atws.activity.webdrv.WebDrivenFragment;
import atws.activity.webdrv.WebDrivenFragmentActivity;
import atws.app.R;
import atws.shared.ui.table.ColumnsModel;
import atws.shared.util.ActivityRequestCodes;

/**
 * The column chooser web app (columns.html) for a table: the user picks the columns it shows; on leaving with a
 * choice, the table's columns model has it and the caller is told (RESULT_OK).
 */
public class WebAppColumnsChooserActivity<T extends WebAppColumnsChooserSubscription> extends WebDrivenFragmentActivity<T> {

    public static void startActivityForResult(Activity activity, ColumnsModel<?> model) {
        if (activity == null || model == null) {
            return;
        }
        Intent intent = new Intent(activity, WebAppColumnsChooserActivity.class)
                .putExtra("atws.layout_id", model.getName())
                .putExtra("atws.layout_type", model.getLayoutType());
        activity.startActivityForResult(intent, ActivityRequestCodes.EDIT_COLUMNS);
    }

    @Override
    protected WebDrivenFragment createFragment() {
        WebDrivenFragment<?> fragment = new WebAppColumnsChooserFragment<>();
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }

    @Override
    protected int customTitleLayoutId() {
        return R.layout.window_title_default_back;
    }

    @Override
    public boolean isNavigationRoot() {
        return false;
    }
}

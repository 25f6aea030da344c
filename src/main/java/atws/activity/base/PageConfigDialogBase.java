/*
 * Supplies the row views of a page configuration dialog: for each config item the base dialog asks
 * for, a PageConfigItemHolder is built over the inflater and container, and its item view is
 * returned.
 */
package atws.activity.base;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import atws.activity.pageconfig.PageConfigItemHolder;
import atws.shared.activity.config.ConfigItem;
import atws.shared.activity.config.ConfigItemsHost;
import atws.shared.activity.config.PageConfigurationDialog;

/**
 * The page configuration menu whose rows are PageConfigItemHolders.
 */
public abstract class PageConfigDialogBase extends PageConfigurationDialog {

    protected PageConfigDialogBase(Activity activity, ConfigItemsHost host, int theme) {
        super(activity, host, theme);
    }

    @Override
    protected View createItemView(ConfigItem<? extends Object> item, LayoutInflater inflater, ViewGroup container) {
        // A new holder is built on every call, so no row view is reused between items; the host
        // handed on is the base class's m_host.
        return new PageConfigItemHolder(item, inflater, container, m_host).getItemView();
    }
}

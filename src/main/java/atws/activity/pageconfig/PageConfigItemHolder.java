/*
 * Inflates and wires the view for one ConfigItem in the page config menu, with the layout chosen
 * by the item's kind. Separators get no wiring. Action items run their action on click, while
 * checkable items flip their check box and run the action only when the new state differs from the
 * stored one. After a click on an enabled item, the host is asked to dismiss the menu if the kind
 * says so. The item and host are kept in fields for these click handlers.
 */
package atws.activity.pageconfig;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import atws.app.R;
import atws.shared.activity.config.ConfigItem;
import atws.shared.activity.config.ConfigItemsHost;
import atws.shared.util.ViewUtils;

import utils.AppLog;

/**
 * The holder for the one item in the page config menu.
 */
public class PageConfigItemHolder {
    private ConfigItem<? extends Object> pageConfig;
    private final TextView titleView;
    private final CheckBox checkBox;
    private final View infoView;
    private final View itemView;
    private final TextView automationIdView;
    private final ConfigItemsHost dialogCallback;

    public View getItemView() {
        return itemView;
    }

    public PageConfigItemHolder(final ConfigItem<? extends Object> aPageConfig, LayoutInflater layoutInflater, ViewGroup container, ConfigItemsHost aDialogCallback) {
        pageConfig = aPageConfig;
        dialogCallback = aDialogCallback;

        // Disabled items are still shown, but get no click listener and are drawn disabled.
        boolean enabled = aPageConfig.isEnabled();
        final ConfigItem.Kind kind = aPageConfig.getKind();
        int resId = kind.getLayoutId();

        itemView = layoutInflater.inflate(resId, container, false);
        titleView = (TextView) itemView.findViewById(R.id.item_title);
        checkBox = itemView.findViewById(R.id.item_check_box);
        infoView = itemView.findViewById(R.id.item_info);

        if (kind == ConfigItem.Kind.SEPARATOR) {
            // nothing to do, the passed layout already does all
        } else {
            ViewUtils.setVisible(checkBox, kind.isCheckable());

            ViewUtils.applyAutomationId(titleView, aPageConfig.getTitle(), aPageConfig.getAutomationId());
            titleView.setText(pageConfig.getTitle());

            if (kind.isAction()) {
                if (enabled) {
                    itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            pageConfig.getAction().run();
                            // The action runs before dismissal, so it runs while the dialog is
                            // still open.
                            if (kind.dismissesDialog()) {
                                dialogCallback.dismissPageConfigurationDialog();
                            }
                        }
                    });
                }
            } else if (kind.isCheckable()) {
                applyInitialCheckState();

                if (enabled) {
                    itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Example: stored state true, box checked; a click unchecks the box,
                            // newState false differs, so the state becomes false and the action
                            // runs. With a null stored state, the action runs on every click.
                            final ConfigItem item = pageConfig;
                            checkBox.setChecked(!checkBox.isChecked());
                            Boolean newState = checkBox.isChecked();
                            Boolean currentState = (Boolean) item.getState();
                            if (currentState == null || currentState.booleanValue() != newState.booleanValue()) {
                                item.setState(newState);
                                item.getAction().run();
                            }
                            if (kind.dismissesDialog()) {
                                dialogCallback.dismissPageConfigurationDialog();
                            }
                        }
                    });
                }
            }

            // The info button gets its own listener whether or not the item is enabled.
            if (pageConfig.hasInfo()) {
                infoView.setVisibility(View.VISIBLE);
                infoView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        pageConfig.getInfoAction().run();
                    }
                });
            }

            itemView.setEnabled(enabled);
            // enable/disable the title too
            titleView.setEnabled(enabled);
        }

        // the view holding the page config's automation id is optional
        automationIdView = (TextView) itemView.findViewById(R.id.automationId);

        // A missing view is only logged; the holder still works without it.
        if (automationIdView != null) {
            automationIdView.setText(pageConfig.getAutomationId());
        } else {
            AppLog.error("Trying to create PageConfigMenuDataHolder in " + aPageConfig.getTitle() + " with no id!");
        }
    }

    private void applyInitialCheckState() {
        // Non-checkable items return at once; a checkable item with no state keeps the box
        // unchanged and only logs a warning.
        if (!pageConfig.getKind().isCheckable()) {
            return;
        }

        if (pageConfig.getState() != null) {
            checkBox.setChecked((Boolean) pageConfig.getState());
        } else {
            AppLog.warning("Page config CheckBox failed to be initialized by initial state");
        }
    }

    @Override
    public String toString() {
        // Gives a short form for logs, such as [ACTION: title=X].
        return '[' + pageConfig.getKind().name() + ": title=" + pageConfig.getTitle() + ']';
    }
}

/*
 * Shows the user's alerts through an AlertsListController that this screen hosts, and both intents
 * the controller asks for open AlertActivity. The controller gets its subscription by calling
 * getTheSubscription, which stores it so that getSubscription can hand it to the base activity;
 * before that call, getSubscription returns null. Resume, pause and context-menu events are passed
 * on to the controller, and error text is posted to the UI thread.
 */
package atws.activity.alerts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import atws.activity.base.BaseActivity;
import atws.app.R;
import atws.shared.activity.alerts.AlertsHost;
import atws.shared.activity.alerts.AlertsListController;
import atws.shared.activity.alerts.AlertsSubscription;
import atws.shared.activity.alerts.AlertsTable;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.PortfolioViewportHost;

/**
 * The user's alerts: listed with their state; a row's menu activates, deactivates or deletes it, a tap edits it,
 * and the button creates one (both in AlertActivity). A screen of the drawer: its toolbar's button opens it.
 */
public class AlertsListActivity extends BaseActivity<AlertsSubscription> implements AlertsHost, PortfolioViewportHost {
    private AlertsListController m_controller;
    private AlertsTable m_table;
    private AlertsSubscription m_subscription;

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        m_controller = new AlertsListController(this) {
            @Override
            protected Intent createOrderIntent() {
                return new Intent(AlertsListActivity.this, AlertActivity.class);
            }

            @Override
            protected Intent createAlertNamesIntent() {
                return new Intent(AlertsListActivity.this, AlertActivity.class);
            }
        };
        setContentView(m_controller.getLayoutResId());
        // getModel returns this field, so the table must exist before setUp runs; until this line
        // getModel returns null.
        m_table = new AlertsTable(null);
        m_controller.setUp();
        findViewById(R.id.create_alert).setOnClickListener(v -> m_controller.sendAlertNames());
    }

    @Override
    protected void onResumeGuarded() {
        super.onResumeGuarded();
        // The base resume runs first; on pause the order is reversed, and the controller stops
        // before the base pause.
        m_controller.onResume();
    }

    @Override
    protected void onPause() {
        m_controller.onPause();
        super.onPause();
    }

    @Override
    protected BaseSubscription<?> getSubscription() {
        return m_subscription;
    }

    @Override
    public AlertsTable getModel() {
        return m_table;
    }

    @Override
    public ListView getTheList() {
        return (ListView) findViewById(R.id.live_orders_list);
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public View contentView() {
        return findViewById(R.id.alerts_content);
    }

    @Override
    public AlertsSubscription getTheSubscription(AlertsTable model) {
        // Each call replaces the stored subscription with a new one for the given model, so
        // getSubscription always returns the latest one.
        m_subscription = new AlertsSubscription(createSubscriptionKey(), this, model);
        return m_subscription;
    }

    @Override
    public void showError(final String message) {
        // Posting to the UI thread lets the controller report errors from any thread; nothing here
        // hides the view again once it is shown.
        runOnUiThread(() -> {
            TextView error = (TextView) findViewById(R.id.alerts_error);
            error.setText(message);
            error.setVisibility(View.VISIBLE);
        });
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        m_controller.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The controller answers first, and the base activity sees the item only when the
        // controller returns false.
        return m_controller.onContextItemSelected(item) || super.onContextItemSelected(item);
    }
}

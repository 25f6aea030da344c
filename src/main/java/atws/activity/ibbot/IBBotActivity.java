/*
 * Hosts the bot web view in an IBBotFragment built from the launch intent's extras. A launch with
 * a non-empty "bot_origin" or a true "fyi_bot_start" makes the screen a non-root, which picks the
 * back-style title layout and turns the navigation button into back. A help button opens a help
 * page in the browser in non-release builds and is hidden in release builds.
 */
package atws.activity.ibbot;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import app.control.Control;

import utils.AppLog;

import atws.activity.base.NavigationHost;
import atws.activity.webdrv.WebDrivenFragment;
import atws.activity.webdrv.WebDrivenFragmentActivity;
import atws.activity.webdrv.WebDrivenSubscription;
import atws.app.R;
import atws.shared.util.ViewUtils;

public class IBBotActivity<T extends WebDrivenSubscription<?>> extends WebDrivenFragmentActivity<T> implements NavigationHost {

    /**
     * Defaults to true and is lowered only in onCreateGuarded, before the base creation runs.
     */
    private boolean m_navigationRoot = true;

    private static final String HELP_URL = "https://help.example/bot";

    @Override
    public boolean isNavigationRoot() {
        return m_navigationRoot;
    }

    @Override
    protected int customTitleLayoutId() {
        return m_navigationRoot ? R.layout.window_title_ibbot : R.layout.window_title_ibbot_back;
    }

    @Override
    public void onNavMenuClick(View ignore) {
        if( m_navigationRoot ){
            super.onNavMenuClick(ignore);
        } else {
            onBackPressed();
        }
    }

    @Override
    protected WebDrivenFragment createFragment() {
        WebDrivenFragment f = new IBBotFragment();
        // The intent extras become the fragment arguments that IBBotFragment reads for order data,
        // origin, conid and intent.
        f.setArguments(getIntent().getExtras());
        return f;
    }
    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        Intent intent = getIntent();
        String botOrigin = intent.getStringExtra("bot_origin");
        boolean fyi = intent.getBooleanExtra("fyi_bot_start", false);
        // Decided before super.onCreateGuarded so that the base creation already sees the final
        // navigation role.
        if( AppLog.isNotEmpty(botOrigin) || fyi ) {
            m_navigationRoot = false;
        }
        super.onCreateGuarded(savedInstanceState);
        initHelpButton();
    }

    private void initHelpButton() {
        View button = getTwsToolbar().findViewById(R.id.help);
        if (Control.isReleaseBuild()) {
            button.setVisibility(View.GONE);
        } else {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean opened = ViewUtils.openInBrowser(IBBotActivity.this, HELP_URL);
                    // If no browser can open the page, a short toast says so.
                    if (!opened) {
                        Toast.makeText(IBBotActivity.this, R.string.UNABLE_TO_OPEN_BROWSER, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }
}

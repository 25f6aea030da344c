/*
 * Follows one user through the read-only and full-access login paths against a stub server holding
 * a single account for that user. The first login, with a password and a second-factor code, makes
 * the read-only option available. After a logout, a second login takes read-only access instead of
 * the code. Choosing the order wheel from the navigation drawer then demands a full-access login
 * with the password and a newly issued code. The helpers submit the form and wait for the code
 * screen, type the server's last issued code, and find a drawer item by its title through
 * submenus.
 */
package atws.activity.login;

import static org.junit.Assert.*;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.control.Control;
import atws.activity.navmenu.NavMenuBlankActivity;
import atws.activity.quotes.QuotesActivity;
import atws.app.AppInstance;
import atws.app.R;
import stubs.brokerage.BrokerageServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogsShadow.class)
public class FullAccessJobTest {
    private BrokerageServer server;

    @Before public void setUp() throws Exception {
        server = LoginSteps.startServer();
        server.state().setAccounts("bob", Arrays.asList("U2000001")); // one account: the menu offers the order wheel
    }

    @After public void tearDown() {
        LoginSteps.end(server);
    }

    /**
     * Submits the known password and returns the second-factor screen that follows it.
     */
    private AuthActivity logInAsBob(LoginActivity form) {
        LoginSteps.submit(form, "bob", "bob123");
        return LoginSteps.waitForActivity(form, AuthActivity.class);
    }

    /**
     * Reads the code the stub last issued for the user, so no code is fixed in the test; idle lets
     * the submit's queued work run.
     */
    private void enterCode(AuthActivity auth) {
        ((TextView) auth.findViewById(R.id.edit_auth_code)).setText(server.login().lastCode("bob"));
        auth.findViewById(R.id.button_submit).performClick();
        LoginSteps.idle();
    }

    /**
     * Searches depth-first. An item with a submenu is searched inside and is never matched itself,
     * and the result is null when no title matches.
     */
    private static MenuItem find(Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            MenuItem found = item.hasSubMenu() ? find(item.getSubMenu(), title) : title.equals(String.valueOf(item.getTitle())) ? item : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test public void readOnlyThenFullAccess() {
        // a full login tells the app that bob may use read-only access instead of the second factor
        AuthActivity auth = logInAsBob(LoginSteps.openLoginForm());
        // On the first login the read-only panel stays hidden, before the server has said
        // read-only is allowed.
        assertEquals(View.GONE, auth.findViewById(R.id.auth_read_only_panel).getVisibility());
        enterCode(auth);
        NavMenuBlankActivity blank = LoginSteps.waitForActivity(auth, NavMenuBlankActivity.class);
        // Logging out brings a login form up from the blank screen, and the next step waits for
        // it.
        AppInstance.instance().getSession().logout();

        // the next login: read-only instead of the code
        auth = logInAsBob(LoginSteps.waitForActivity(blank, LoginActivity.class));
        auth.findViewById(R.id.auth_read_only_submit).performClick();
        blank = LoginSteps.waitForActivity(auth, NavMenuBlankActivity.class);
        // Read-only access is checked on both sides: the app's own flag here and the stub's record
        // for the user next.
        assertTrue(LoginSteps.waitFor(() -> Control.getInstance().getReadOnlyState().isReadOnlyAccess()));
        assertTrue(server.login().isReadOnly("bob"));

        // trading asks for full access: the password and the second factor again
        Activity main = LoginSteps.next(blank, QuotesActivity.class);
        NavigationView menu = main.findViewById(R.id.nav_menu_nav_view);
        // The item's id is looked up through its title so that items inside submenus are found
        // too.
        menu.getMenu().performIdentifierAction(find(menu.getMenu(), main.getString(R.string.ORDER_WHEEL)).getItemId(), 0);
        FullAccessLoginActivity full = LoginSteps.waitForActivity(main, FullAccessLoginActivity.class);
        // The user name is already filled in on the full-access form; only the password is typed.
        assertEquals("bob", ((TextView) full.findViewById(R.id.edit_username)).getText().toString());
        ((TextView) full.findViewById(R.id.edit_password)).setText("bob123");
        full.findViewById(R.id.loginButton).performClick();
        auth = LoginSteps.waitForActivity(full, AuthActivity.class);
        enterCode(auth);
        // The wait covers both the login completing and the server clearing read-only, before the
        // app's own flag is checked.
        assertTrue(LoginSteps.waitFor(() -> Control.getInstance().isLoggedIn() && !server.login().isReadOnly("bob")));
        assertTrue(LoginSteps.waitFor(() -> !Control.getInstance().getReadOnlyState().isReadOnlyAccess()));
    }
}

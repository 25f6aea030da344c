package atws.activity.menu;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;

import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import atws.activity.base.BaseActivity;
import atws.activity.login.LoginSteps;
import atws.activity.navmenu.NavMenuBlankActivity;
import atws.activity.quotes.QuotesActivity;
import atws.app.R;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.ui.tooltip.TooltipJobTest;

/** Steps of the base screens' jobs: the main screen after login, the drawer, its items. */
public final class NavSteps {
    private NavSteps() {
    }

    /** The bottom of the screens after login (NavMenuBlankActivity), set by {@link #mainScreen}. */
    public static NavMenuBlankActivity blank;

    /** From the program's start: logs in as alice and returns the main screen (the watchlists). */
    public static QuotesActivity mainScreen() {
        blank = LoginSteps.logIn("alice", "alice123");
        QuotesActivity main = LoginSteps.next(blank, QuotesActivity.class);
        importDeclined = false;
        declineImport(main, false);
        return main;
    }

    /** Whether the user answered the import question since the main screen last opened. */
    public static boolean importDeclined;

    /**
     * A first login finds watchlists in the cloud to import: once they are in, the main screen asks when it shows
     * (at once, or when the user comes back to it); the user answers No and goes on with the lists shown. With wait,
     * the lists are awaited (a first login always has some to import).
     */
    public static void declineImport(QuotesActivity main, boolean wait) {
        if (wait) {
            assertTrue(LoginSteps.waitFor(() -> importAsked() || importPending()));
        }
        if (!importAsked() && importPending()) {
            LoginSteps.pauseAndResume(main);
        }
        if (importAsked()) {
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            LoginSteps.idle();
            importDeclined = true;
        }
    }

    private static boolean importPending() {
        UserPersistentStorage s = UserPersistentStorage.instance();
        return s != null && (s.isReservedIdImported() || s.isRegionDefaultsImported() || s.isWatchlistImportFromLibrary());
    }

    /** Whether the main screen asks whether to import the user's watchlists. */
    public static boolean importAsked() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing()
                && TooltipJobTest.texts(d.getWindow().getDecorView()).contains(d.getContext().getString(R.string.WOULD_YOU_LIKE_TO_IMPORT_WATCHLISTS));
    }

    /** Lets the window draw frames for up to a second, until the condition holds (animations under Robolectric). */
    public static boolean frames(Activity a, java.util.function.BooleanSupplier until) {
        View root = a.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 60 && !until.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17));
            root.draw(new Canvas(bitmap));
        }
        return until.getAsBoolean();
    }

    /** Taps the toolbar's navigation (hamburger) button and waits for the drawer to be open. */
    public static void openDrawer(BaseActivity<?> a) {
        assertFalse("the toolbar shows the back arrow", isBackButton(a));
        a.getTwsToolbar().getNavigationView().performClick();
        assertTrue("drawer not opened", frames(a, () -> a.navigationDrawer().isShown()));
    }

    public static boolean isBackButton(BaseActivity<?> a) {
        Drawable icon = ((ImageView) a.getTwsToolbar().getNavigationView()).getDrawable();
        return shadowOf(icon).getCreatedFromResId() == R.drawable.tws_toolbar_navigation_up;
    }

    /** Lets the drawer finish closing; true when it is closed. */
    public static boolean drawerClosed(BaseActivity<?> a) {
        return frames(a, () -> !a.navigationDrawer().isShown());
    }

    public static Menu menu(Activity a) {
        return ((NavigationView) a.findViewById(R.id.nav_menu_nav_view)).getMenu();
    }

    /** The titles of the drawer's visible entries (groups' entries after their group), in order. */
    public static List<String> titles(Activity a) {
        List<String> titles = new ArrayList<>();
        Menu menu = menu(a);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.hasSubMenu()) {
                for (int j = 0; j < item.getSubMenu().size(); j++) {
                    if (item.getSubMenu().getItem(j).isVisible()) {
                        titles.add(item.getSubMenu().getItem(j).getTitle().toString());
                    }
                }
            } else if (item.isVisible()) {
                titles.add(item.getTitle().toString());
            }
        }
        return titles;
    }

    /** Taps the drawer's entry with this title, as the drawer's list does. */
    public static void select(Activity a, String title) {
        MenuItem found = null;
        Menu menu = menu(a);
        for (int i = 0; i < menu.size() && found == null; i++) {
            MenuItem item = menu.getItem(i);
            if (title.contentEquals(item.getTitle()) && !item.hasSubMenu()) { // a group's title ("Monitor") is no entry
                found = item;
            }
            for (int j = 0; item.hasSubMenu() && j < item.getSubMenu().size() && found == null; j++) {
                if (title.contentEquals(item.getSubMenu().getItem(j).getTitle())) {
                    found = item.getSubMenu().getItem(j);
                }
            }
        }
        assertNotNull("no drawer entry " + title, found);
        menu.performIdentifierAction(found.getItemId(), 0);
        LoginSteps.idle();
    }

    /**
     * After a drawer entry was tapped on {@code from}: the screen that opened, brought up (when the
     * navigation collapsed the stack, from the blank screen at its bottom); null when none did.
     */
    public static Activity opened(Activity from) {
        if (from.isFinishing()) {
            LoginSteps.back(from, blank);
            from = blank;
        }
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        try {
            return LoginSteps.open(from, Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}

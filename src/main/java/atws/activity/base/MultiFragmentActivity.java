/*
 * Hosts a single root fragment in R.id.fragment_container and routes managed-dialog callbacks and
 * back navigation to the fragments it holds. On create it either hands over to single-fragment
 * mode by opening the destination activity and finishing, or restores the last fragment class from
 * user storage, falling back to the test fragment. Dialog creation asks each added
 * ActivityListener fragment in turn and records the ids of dialogs they supply, so popBackStack
 * can remove those dialogs before popping and tell the fragment being left that its result was
 * cancelled.
 */
package atws.activity.base;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import utils.AppLog;

import app.control.Control;

import atws.activity.debug.TestFragment;
import atws.activity.navmenu.NavMenuBlankActivity;
import atws.app.R;
import atws.shared.activity.base.FragmentHost;
import atws.shared.activity.base.PortfolioViewportHost;
import atws.shared.persistent.PersistentSettings2;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.util.ViewUtils;

import java.util.List;
import java.util.Vector;

public class MultiFragmentActivity extends BaseFragmentActivity implements FragmentHost,
        PortfolioViewportHost {


    // default or fallback fragment when no last fragment is stored
    private final static Class<TestFragment> DEF_FRAGMENT_CLASS = TestFragment.class;

    /**
     * Ids of dialogs supplied by fragments, recorded in onCreateDialog and emptied by
     * removeAllDialogs.
     */
    private Vector<Integer> m_managedDialogIds = new Vector<Integer>();

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
        // Single-fragment mode drops all fragments and leaves this activity, so no layout is set
        // on that path.
        if (SingleFragmentMode.isEnabled()) {
            AppLog.info("cfg change -> switch to single fragment mode", true);
            removeAllFragments();
            NavMenuBlankActivity.openDestinationActivity(this);
            finish();
        } else {
            setContentView(R.layout.multiple_fragment);
            PersistentSettings2 pStore = UserPersistentStorage.instance();
            // Without user storage the default class is used; a stored null also falls back to it
            // below.
            Class<? extends Fragment> lastFragment = pStore == null ? DEF_FRAGMENT_CLASS : pStore.getLastFragmentClass();
            AppLog.debug("Restoring last fragment: " + pStore + " " + lastFragment);
            startRootFragment(this, lastFragment != null ? lastFragment : DEF_FRAGMENT_CLASS);
        }
    }

    public static void startRootFragment(AppCompatActivity activity, Class<? extends Fragment> fragmentClass) {
        if (Control.isVerboseLog()) {
            AppLog.info("MultiFragmentActivity.startRootFragment() fragmentClass=" + fragmentClass);
        }
        try {
            FragmentManager inst = activity.getSupportFragmentManager();
            List<Fragment> fragments = inst.getFragments();
            if (Control.isVerboseLog()) {
                AppLog.info(" fragments=" + fragments);
            }

            Fragment rootFragment = inst.findFragmentById(R.id.fragment_container);
            if (Control.isVerboseLog()) {
                AppLog.info("  rootFragment=" + rootFragment);
            }

            // Tri-state: false adds into an empty container, true replaces a root of another
            // class, and null keeps a root that already has the requested class.
            Boolean replace = null;
            if (rootFragment == null) {
                replace = false;
            } else {
                boolean sameClass = rootFragment.getClass().equals(fragmentClass);
                if (Control.isVerboseLog()) {
                    AppLog.info("   sameClass=" + sameClass);
                }

                replace = sameClass ? null : true;
            }
            if (Control.isVerboseLog()) {
                AppLog.info("   replace=" + replace);
            }
            if (replace != null) {
                // newInstance needs an accessible no-argument constructor; any exception here or
                // in the transaction is caught below and only logged.
                rootFragment = fragmentClass.newInstance();
                if (Control.isVerboseLog()) {
                    AppLog.info("   new fragment created: " + rootFragment);
                }
                FragmentTransaction t = inst.beginTransaction();
                if (replace) {
                    if (Control.isVerboseLog()) {
                        AppLog.info("  replace fragment in transaction: " + rootFragment);
                    }
                    t.replace(R.id.fragment_container, rootFragment);
                } else {
                    if (Control.isVerboseLog()) {
                        AppLog.info("  add fragment to transaction: " + rootFragment);
                    }
                    t.add(R.id.fragment_container, rootFragment);
                }
                // The transaction is not put on the back stack, so popBackStack does not revert a
                // root change.
                t.commit();
            } else {
                if (Control.isVerboseLog()) {
                    AppLog.info("  no rootFragment change needed");
                }
            }
        } catch (Exception e) {
            AppLog.error("Error creating new Fragment " + fragmentClass + ": " + e, e);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (Control.isVerboseLog()) {
            AppLog.info("onCreateDialog(id=" + id + ") fragments=" + fragments);
        }

        // Fragments are asked in list order, skipping null or detached entries; the first non-null
        // dialog wins and its id is recorded for later removal.
        for (Fragment f : fragments) {
            if (f == null || !f.isAdded()) {
                continue;
            }
            if (f instanceof ActivityListener) {
                Dialog r = ((ActivityListener) f).onCreateDialog(id, args);
                if (r != null) {
                    if (Control.isVerboseLog()) {
                        AppLog.info("got dialog[id=" + id + "] provided by fragment:" + fragments + "; " + r);
                    }
                    m_managedDialogIds.add(id);
                    return r;
                }
            }
        }
        // No fragment supplied the dialog, so the base implementation decides.
        AppLog.warn("requested dialog[id=" + id + "] not created. fragments=" + fragments);
        return super.onCreateDialog(id, args);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (Control.isVerboseLog()) {
            AppLog.info("onPrepareDialog(id=" + id + ") fragments=" + fragments);
        }

        // Preparation stops at the first fragment reporting it consumed the call; the base method
        // runs in every case.
        for (Fragment f : fragments) {
            if (f == null || !f.isAdded()) {
                continue;
            }
            if (f instanceof ActivityListener) {
                boolean consumed = ((ActivityListener) f).onPrepareDialog(id, dialog, args);
                if (consumed) {
                    break; //by first listener 
                }
            }
        }
        super.onPrepareDialog(id, dialog, args);
    }

    @Override
    public void popBackStack() {
        // Fragment-supplied dialogs are removed before the pop so they are not left on screen.
        removeAllDialogs();

        FragmentManager fragmentManager = getSupportFragmentManager();
        int backstackEntryCount = fragmentManager.getBackStackEntryCount();
        if (backstackEntryCount > 0) {
            // The fragment currently in R.id.fragment_container is taken before the back stack
            // call, and it is the one that then receives onResultCancel.
            List<Fragment> fragments = fragmentManager.getFragments();
            int peekIdx = backstackEntryCount - 1;
            Fragment fragment = fragmentManager.findFragmentById(R.id.fragment_container);
            // FragmentManager.popBackStack is asynchronous, so the fragment found above is still
            // current when onResultCancel runs.
            fragmentManager.popBackStack();
            if (fragment instanceof ActivityListener) {
                ((ActivityListener) fragment).onResultCancel();
            }
        }
        // Runs even when the back stack was empty.
        ViewUtils.onBackStackPopped(this);
    }

    private void removeAllDialogs() {
        for (Integer dialogId : m_managedDialogIds) {
            removeDialog(dialogId);
        }
        m_managedDialogIds.clear();
    }

    @Override
    protected int getThemeId() {
        return R.style.MultiFragmentTheme;
    }
}

/*
 * Finishes activities one after another until one matching a target class or predicate comes up,
 * keeping the pending target, a done callback and optional result data in one process-wide
 * instance. A collapse call stores this state and finishes the source activity; each activity that
 * comes up then calls finishCollapseIfReached, which tells it whether to finish too. On reaching
 * the target the callback runs, result data goes to a BaseActivity, and the state is cleared. The
 * collapse never finishes the login activity; arriving there short of the target abandons it and
 * opens the quotes screen.
 */
package atws.activity.base;

import android.app.Activity;
import android.content.Intent;

import utils.AppLog;
import utils.ContractPredicate;

import atws.activity.menu.NavMenuController;
import atws.app.LoginSubscription;
import atws.shared.activity.base.DoneCallback;
import atws.shared.app.AppHolder;

public class ActivityCollapser {

    private ContractPredicate criteria;
    private DoneCallback onDoneCallback;
    private ResultData resultData;

    /**
     * Eagerly created singleton; all collapse state lives in its fields, so starting a collapse
     * replaces any pending one.
     */
    private static ActivityCollapser instance = new ActivityCollapser();

    public static ActivityCollapser getInstance() {
        return instance;
    }

    /**
     * Pending from the moment criteria are stored until reset clears them.
     */
    public boolean isCollapsing() {
        return criteria != null;
    }

    private ActivityCollapser() {
    }


    public void collapseToNavigationRoot(final Activity sourceActivity, final DoneCallback onDone) {
        // No target class is passed, so the internal predicate falls through to this
        // navigation-root check.
        collapseInternal(sourceActivity, null, onDone, null, new ContractPredicate() {
            public boolean accept(Object candidate) {
                return NavMenuController.isNavRootScreen(candidate);
            }

            public String toString() {
                return "Collapse to Navigation root";
            }
        });
    }

    public void collapseTo(Activity sourceActivity,
                           final Class targetClass) {
        collapseInternal(sourceActivity, targetClass, null, null, null);
    }

    public void collapseToWithCallback(Activity sourceActivity,
                                       final Class targetClass, DoneCallback onDone) {
        collapseInternal(sourceActivity, targetClass, onDone, null, null);
    }

    private void collapseInternal(final Activity sourceActivity,
                                  final Class targetClass,
                                  DoneCallback onDone,
                                  ResultData data,
                                  final ContractPredicate targetCriteria) {
        // Any earlier pending collapse is dropped first, even when this one turns out to need no
        // finishing.
        reset();

        // targetClass wins when given; otherwise targetCriteria must be non-null because accept
        // calls it directly. Class comparison is exact, so a subclass of the target does not
        // match.
        ContractPredicate criteria = new ContractPredicate() {
            public boolean accept(Object obj) {
                return targetClass != null ? obj.getClass().equals(targetClass) : targetCriteria.accept(obj);
            }

            public String toString() {
                return "CollapseToActivity:" + targetClass + " targetCriteria:" + targetCriteria;
            }
        };
        AppLog.info(criteria.toString(), true);
        // If the source already is the target, nothing is finished or stored; the callback still
        // runs against the source.
        if (criteria.accept(sourceActivity)) {
            AppLog.info(criteria + " click ignored due to already collapsed", true);
            if (onDone != null) {
                runDoneCallback(onDone, sourceActivity);
            }
            return;
        }

        // State is stored before finishing so the activity revealed next can find it through
        // finishCollapseIfReached.
        this.onDoneCallback = onDone;
        this.resultData = data;
        this.criteria = criteria;

        if (data != null) {
            sourceActivity.setResult(data.getResultCode(), data.getIntent());
        }
        // The login activity is left running while the collapse state stays pending.
        if (isActivityOfClass(sourceActivity, LoginSubscription.getLoginActivityClass())) {
            AppLog.warn("Attempt to collapse Login Activity!!!");
        } else {
            sourceActivity.finish();
        }
    }

    // returns true while a collapse is pending and this activity is not its target
    public boolean finishCollapseIfReached(Activity currentActivity) {

        boolean hasCollapseCriteria = criteria != null;
        boolean criteriaReached = false;
        if (hasCollapseCriteria) {
            // The target counts as reached through the stored predicate or through the done
            // callback's own isReached check.
            criteriaReached = criteria.accept(currentActivity) || (onDoneCallback != null && onDoneCallback.isReached(currentActivity));
        }
        // Landing on the login activity before the target clears the state and opens the quotes
        // activity flagged as coming from the nav menu; setting hasCollapseCriteria to false makes
        // the method return false, so the login activity is not finished.
        if (hasCollapseCriteria && !criteriaReached && AppLog.isSameClass(LoginSubscription.getLoginActivityClass(), currentActivity.getClass())) {
            AppLog.warn("Attempt to collapse Login Activity!!!" +
                    " colapseTo:" + criteria +
                    " onDone:" + onDoneCallback +
                    " data:" + resultData +
                    "\nFalling back to watchlist");
            reset();
            Intent intent = new Intent(currentActivity, AppHolder.instance().quotesActivity());
            intent.putExtra("from_nav_menu", true);
            currentActivity.startActivity(intent);
            hasCollapseCriteria = false;
        }

        if (hasCollapseCriteria && criteriaReached) {
            if (onDoneCallback != null) {
                runDoneCallback(onDoneCallback, currentActivity);
            }

            // Non-BaseActivity activities count as ready; a BaseActivity that has not passed its
            // create state keeps the state pending, so a later call on it runs the callback again
            // before result data is delivered.
            boolean readyForResultData =
                    currentActivity instanceof BaseActivity ? ((BaseActivity<?>) currentActivity).states().isCreateStatePassed() : true;
            if (readyForResultData) {
                if (resultData != null) {
                    if (currentActivity instanceof BaseActivity) {
                        ((BaseActivity<?>) currentActivity).passActivityResult(resultData);
                    } else {
                        AppLog.warn("Failed to pass result data to non base activity:" + currentActivity);
                    }
                }
                reset();
            } else {
                AppLog.info("activity not yet passed create state - leave collapse data: " + currentActivity, true);
            }
        }
        // Example: target X pending, current activity Y neither matching nor login gives true, so
        // Y finishes; current activity X gives false.
        return hasCollapseCriteria && !criteriaReached;
    }

    /**
     * CollapseAware activities are marked with the callback's verdict before the callback runs;
     * when the final target is not reached, a BaseActivity is told to ignore its subscribe
     * request.
     */
    private void runDoneCallback(DoneCallback onDone, Activity currentActivity) {
        boolean reached = onDone.isReached(currentActivity);
        if (currentActivity instanceof CollapseAware) {
            ((CollapseAware) currentActivity).setCollapsed(reached);
        }
        onDone.onDone(currentActivity, reached);
        skipSubscribeIfNotFinal(currentActivity, reached);
    }

    private static void skipSubscribeIfNotFinal(Activity currentActivity, boolean reached) {
        if (!reached && currentActivity instanceof BaseActivity) {
            AppLog.info("collapse is done; final target is not yet reached; skip subscribe for " + currentActivity, true);
            ((BaseActivity<?>) currentActivity).ignoreSubscribeRequest();
        }
    }

    private void reset() {
        onDoneCallback = null;
        resultData = null;
        criteria = null;
    }

    /**
     * Compares by class name; a null class passes a null name on to AppLog.isSameName, and a null
     * activity gives false.
     */
    public static boolean isActivityOfClass(Activity activity, Class<?> activityClass) {
        return isActivityNamed(activity, activityClass == null ? null : activityClass.getName());
    }

    public static boolean isActivityNamed(Activity activity, String name) {
        return activity != null && AppLog.isSameName(activity.getClass().getName(), name);
    }

    /**
     * Request code, result code and intent for the collapse; setResult on the source uses the
     * result code and intent, while the target receives the whole object through
     * passActivityResult.
     */
    public static class ResultData {
        private int requestCode;
        private int resultCode;
        private Intent intent;

        Intent getIntent() {
            return intent;
        }

        int getResultCode() {
            return resultCode;
        }

        int getRequestCode() {
            return requestCode;
        }
    }
}

/*
 * Records where in the view tree a touch landed, for analytics. traceTouch hit-tests the raw
 * screen point down from the window's content view, then traceViewPath walks back up from the hit
 * view. On the way up it builds a root-first list of view descriptions. It also collects any
 * feature tags, stored under R.id.feature_key by setViewTag or setDialogTag, into the caller's
 * list. formatStackTrace is a separate helper that turns a throwable into text.
 */
package app.analytics;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import utils.AppLog;

import atws.shared.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ViewTracer {

    public static String className(final Object o) {
        return o != null ? o.getClass().getSimpleName() : "null";
    }
    
    /**
     * The caller's featuresPath is filled as a side effect. If no view is hit, the result and the
     * added features are both empty.
     */
    public static ArrayList<String> traceTouch(Activity rootActivity, Window window, MotionEvent ev, List<String> featuresPath) {
        ViewGroup contentView = (ViewGroup) window.getDecorView().findViewById(android.R.id.content);
        View touchedView = findTouchedView(contentView, (int)ev.getRawX(), (int)ev.getRawY(), 1);
        return traceViewPath(rootActivity, contentView, touchedView, featuresPath);
    }

    /**
     * Only the activity's top-level support fragments are mapped, keyed by fragment id. A view
     * whose id equals one of those ids gets the fragment's class name as a prefix.
     */
    public static ArrayList<String> traceViewPath(Activity rootActivity, ViewGroup contentView, View view, List<String> featuresPath) {
        Map<Integer, String> fragmentNameMap = null;
        if (rootActivity instanceof FragmentActivity) {
            List<Fragment> topFragments = ((FragmentActivity) rootActivity).getSupportFragmentManager().getFragments();
            if (!topFragments.isEmpty()) {
                fragmentNameMap = new HashMap<Integer, String>();
                for (Fragment fragment : topFragments) {
                    if (fragment != null) {
                        fragmentNameMap.put(fragment.getId(), className(fragment));
                    }
                }
            }
        }
        
        final ArrayList<String> listHierarchy = new ArrayList<String>();
        // Walks from the view up to the content view, which is left out, or to the first parent
        // that is not a View.
        while (view != null && view != contentView) {
            listHierarchy.add(describeView(view, (fragmentNameMap != null && view.getId() != View.NO_ID) ? fragmentNameMap.get(view.getId()) : null));
            // Feature tags are added in the order they are met, innermost first. Only
            // listHierarchy is reversed below.
            final Object tracingTag = view.getTag(R.id.feature_key); 
            if (tracingTag != null) {
                featuresPath.add(tracingTag.toString());
            }
            ViewParent parent = view.getParent();
            view = parent instanceof View ? (View)parent : null;
        }
        
        // The walk gathered entries child first, so reversing gives a path from just under the
        // content view down to the touched view.
        Collections.reverse(listHierarchy);
        return listHierarchy;
    }

    /**
     * Starts with the message, or an empty string when it is null. Each of at most 50 frames
     * follows on its own line, prefixed with " at ".
     */
    public static String formatStackTrace(Throwable thr) {
        StackTraceElement[] stack = thr.getStackTrace();
        final StringBuilder result = new StringBuilder(AppLog.nullToEmpty(thr.getMessage()));
        for (int i=0; i < stack.length && i < 50; i++) {
            result.append("\n at " + stack[i]);
        }
        return result.toString();
    }
    
    /**
     * Returns the deepest visible, non-overlay view under the point, or null if there is none.
     */
    private static View findTouchedView(ViewGroup parent, int xTouch, int yTouch, int level) {
        if (level > 50) { // prevent stack overflow for unlikely case of very deeply nested group
            return null;
        }
        int cnt = parent.getChildCount();
        // A group with more than 2000 children is reported as the hit itself, without scanning its
        // children.
        if (cnt > 2000) {
            return parent;
        }
        // Children are scanned from last to first, because later children are drawn on top. The
        // first hit wins.
        for (int i = cnt - 1; i >= 0; i--) {
            final View curr = parent.getChildAt(i);
            if (isPointInView(curr, xTouch, yTouch)) {
                if (curr instanceof ViewGroup) {
                    final View child = findTouchedView((ViewGroup)curr, xTouch, yTouch, level + 1);
                    if (child != null) {
                        return child;
                    } else if (!isOverlayView(curr)) { // no child matched: report the container itself unless it is an overlay
                        return curr; 
                    }
                } else if (!isOverlayView(curr)) {
                    return curr;
                }
            }
        }
        return null;
    }
    
    private static boolean isOverlayView(View curr) {
        int viewId = curr.getId();
        return viewId == R.id.touch_outside || viewId == R.id.transparent_placeholder || viewId == R.id.sliding_panel;
    }

    /**
     * Views that are not shown, including those under a hidden ancestor, never match. For a view
     * at (100,200) that is 50 wide and 40 high, Rect.contains accepts x from 100 to 149 and y from
     * 200 to 239.
     */
    private static boolean isPointInView(View view, int x, int y) {
        if (!view.isShown()) {
            return false;
        }
        
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        Rect rect = new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
        return rect.contains(x, y);
    }
    
    /**
     * Produces "Fragment|ClassName|entryName", leaving out the parts that are not available.
     */
    private static String describeView(final View view, final String fragmentName) {
        final StringBuilder result = new StringBuilder();
        final int id = view.getId();
        if (AppLog.isNotEmpty(fragmentName)) {
            result.append(fragmentName).append("|");
        }
        result.append(className(view));
        if (id != View.NO_ID) {
            Resources resources = view.getContext().getResources();
            // Only positive ids with a non-zero top byte are looked up, so ids from
            // View.generateViewId are skipped. If the lookup fails, the description simply has no
            // entry name.
            if (id > 0 && (id >>> 24) != 0 && resources != null) {
                try {
                    String idName = resources.getResourceEntryName(id);
                    result.append("|").append(idName);
                } catch (Resources.NotFoundException e) {/*ignore*/}
            }
        }
        return result.toString();
    }

    /**
     * Puts the feature value on the root view of the dialog window's decor view.
     */
    public static void setDialogTag(Dialog dialog, String value) {
        dialog.getWindow().getDecorView().getRootView().setTag(R.id.feature_key, value);
    }


    public static void setViewTag(View view, String value) {
        view.setTag(R.id.feature_key, value);
    }

}

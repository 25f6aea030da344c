/*
 * Wraps the AppCompat alert dialog so that showing, dismissing and view lookup tolerate an owner
 * activity that is finishing or destroyed. It remembers the view given to setContentView, searches
 * it first in findViewById, and hands it to ViewUtils for release on dismiss. Both show and
 * dismiss consult isActivityDestroyed, which reports destruction only for BaseActivity owners.
 */
package atws.shared.app;

import android.app.Activity;
import android.content.Context;
import android.util.AndroidRuntimeException;
import android.view.View;
import android.view.Window;

import utils.AppLog;
import atws.activity.base.BaseActivity;
import atws.shared.util.ViewUtils;

/**
 * A runtime safe version of native Dialog.
 */
public class ActivityDialog extends androidx.appcompat.app.AlertDialog {

  /**
   * Set only by setContentView(View); while it is null, findViewById goes straight to the window
   * lookup.
   */
  private View m_contentView;

  protected View getContentView() {
    return m_contentView;
  }

  public ActivityDialog(Context context) {
    super(context);
  }

  public ActivityDialog(Context context, int themeResId) {
    super(context, themeResId);
  }

  @Override
  public void setContentView(View view) {
    super.setContentView(view);
    m_contentView = view;
  } 

  @Override
  public View findViewById(int id) {
    // A child of the remembered content view is returned without calling super, so the window
    // lookup and its possible exception are avoided.
    View v = m_contentView != null ? m_contentView.findViewById(id) : null;
    if (v != null) {
      return v;
    }
    try {
      v = super.findViewById(id);
    } catch (AndroidRuntimeException e) {
      // findViewById may throw instead of returning null.
      AppLog.warn(e.getMessage());
    }
    return v;
  }

  @Override
  public void dismiss() {

    // Only a dialog that is both hidden and owned by a destroyed activity is skipped; a showing
    // dialog is still dismissed.
    if (!isShowing() && isActivityDestroyed()) {
      AppLog.error("Attempt to dismiss a not shown dialog which activity is already destroyed.");
      return;
    }

    ViewUtils.releaseViews(getContentView());

    super.dismiss();
  }

  @Override
  public void show() {
    if (isActivityDestroyed()) {
      AppLog.error("Attempt to show dialog which activity is already destroyed.");
      return;
    }

    Activity activity = ViewUtils.findActivity(getContext());
    // A context that resolves to no activity, or to a finishing one, makes show return without
    // showing.
    if (activity == null || activity.isFinishing()) {
      return;
    }

    super.show();

    // Window flags are applied after super.show(), to the decor view of the shown window.
    Window window = getWindow();
    if (window != null) {
      View decorView = window.getDecorView();
      ViewUtils.applyWindowFlags(decorView);
    }
  }

  /**
   * Prefers the owner activity and falls back to the one found from the context; a null or
   * non-BaseActivity owner yields false, so show and dismiss proceed.
   */
  protected boolean isActivityDestroyed() {
    boolean activityDestroyed = false;
    Activity ownerActivity = getOwnerActivity();
    if (ownerActivity == null) {
      ownerActivity = ViewUtils.findActivity(getContext());
    }
    if (ownerActivity instanceof BaseActivity) {
      activityDestroyed = ((BaseActivity) ownerActivity).states().isDestroyed();
    }
    return activityDestroyed;
  }
}

package atws.activity.base;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import atws.shared.activity.base.BaseSubscription;

/**
 * A fragment as its activity and its subscription see it.
 */
public interface ActivityListener {
    Activity getActivity();

    Fragment getFragment();

    BaseSubscription<?> getSubscription();

    View findViewById(int id);

    Dialog onCreateDialog(int id, Bundle args);

    /**
     * @return true when the dialog was prepared here (no other fragment is asked)
     */
    boolean onPrepareDialog(int id, Dialog dialog, Bundle args);

    /**
     * The fragment was popped from the back stack without a result.
     */
    void onResultCancel();
}

package atws.activity.ibkey;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.ib.ibkey.model.IbKeyInfo;

/**
 * Controller of a screen that shows one fragment. The fragment gets the controller's arguments and
 * is set up again after the activity is recreated. The fragment goes into the container under its own
 * tag, so a rebuilt screen finds it whatever is shown over it (the PIN entry, an alert).
 */
public abstract class IbKeyFragmentHostController<F extends Fragment, M extends IbKeyInfo> extends IbKeyFragmentController<M> {
    private static final String FRAGMENT_TAG = "host";

    private F m_fragment;

    protected IbKeyFragmentHostController(Bundle savedState, IbKeyActivity activity, int containerId) {
        this(savedState, activity, containerId, null);
    }

    @SuppressWarnings("unchecked")
    protected IbKeyFragmentHostController(Bundle savedState, IbKeyActivity activity, int containerId, Bundle arguments) {
        super(savedState, activity, containerId, arguments);
        Fragment restored = savedState == null ? null : getFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        if (restored != null) {
            m_fragment = (F) restored;
        } else {
            Fragment fragment = createFragmentToAttach();
            if (fragment.getArguments() == null) {
                fragment.setArguments(getArguments());
            }
            m_fragment = (F) fragment;
        }
        attachFragment(m_fragment, getArguments());
        setupFragment(m_fragment, savedState);
    }

    protected abstract F createFragment();

    protected Fragment createFragmentToAttach() {
        return createFragment();
    }

    /**
     * Puts the fragment into the screen's container, where a rebuilt screen's is already (or on its back stack);
     * an alert that replaced it stays.
     */
    protected void attachFragment(Fragment fragment, Bundle arguments) {
        if (getFragmentManager().findFragmentByTag(FRAGMENT_TAG) != fragment && getFragmentManager().findFragmentById(getContainerId()) == null) {
            getFragmentManager().beginTransaction().replace(getContainerId(), fragment, FRAGMENT_TAG).commitAllowingStateLoss();
        }
    }

    /** Connects the fragment to the controller, after creation and after recreation (then with the saved state). */
    protected void setupFragment(F fragment, Bundle savedState) {
    }

    public F getFragment() {
        return m_fragment;
    }
}

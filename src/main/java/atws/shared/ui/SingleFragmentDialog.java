/*
 * A dialog whose layout holds one child fragment in fragment_holder. Each time the view is
 * created, the child fragment manager is asked first, so after a re-creation the restored fragment
 * is reused. createFragment runs only when none is there.
 */
package atws.shared.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import atws.shared.R;
import atws.shared.activity.launcher.BaseDialogFragment;

/**
 * A dialog showing one fragment, which the subclass creates; after a re-creation the restored one is kept.
 */
public abstract class SingleFragmentDialog extends BaseDialogFragment {
    private Fragment m_fragment;

    protected abstract Fragment createFragment(FragmentManager manager);

    protected Fragment fragment() {
        return m_fragment;
    }

    @Override
    protected View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.single_fragment, container, false);
        FragmentManager manager = getChildFragmentManager();
        m_fragment = manager.findFragmentById(R.id.fragment_holder);
        if (m_fragment == null) {
            m_fragment = createFragment(manager);
            // m_fragment is kept right away, while the fragment manager carries out the commit
            // later.
            manager.beginTransaction().add(R.id.fragment_holder, m_fragment).commit();
        }
        return view;
    }
}

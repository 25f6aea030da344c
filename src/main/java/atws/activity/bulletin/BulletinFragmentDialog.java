/*
 * Hosts a BulletinDetailsFragment in a dialog and acts as its Dismissible, so the fragment can
 * close the dialog when Next is pressed on the last bulletin.
 */
package atws.activity.bulletin;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import atws.shared.ui.Dismissible;
import atws.shared.ui.SingleFragmentDialog;

public class BulletinFragmentDialog extends SingleFragmentDialog implements Dismissible {

    @Override
    protected Fragment createFragment(FragmentManager manager) {
        return new BulletinDetailsFragment();
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The fragment is marked on screen at once, so bulletins it shows get queued to be marked
        // read.
        View view = super.onCreateViewGuarded(inflater, container, savedInstanceState);
        ((BulletinDetailsFragment) fragment()).onScreen(true);
        ((BulletinDetailsFragment) fragment()).dismissListener(this);
        return view;
    }

    @Override
    protected String logPrefix() {
        return "Bulletins Fragment";
    }
}

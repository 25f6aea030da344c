/*
 * Builds the landing view with up to three tappable panels and forwards each tap to a
 * LandingListener. The read-only panel is shown only when the createBundle flag is true and is
 * hidden otherwise. The controller sets the listener after the fragment is created, and each click
 * handler checks it for null, so taps before registration do nothing.
 */
package atws.activity.ibkey.landing;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import atws.activity.ibkey.IbKeyBaseFragment;
import atws.app.R;
import atws.shared.resources.ResourceStrings;

/**
 * Offers the read-only, two-factor and migration options.
 */
public class IbKeyLandingFragment extends IbKeyBaseFragment {

    /**
     * Callbacks for the three panels; IbKeyLandingController implements them.
     */
    interface LandingListener {

        void onTwoFactorClicked();

        void onMigrateClicked();

        void onBackCheckRequested();
    }

    /**
     * Argument key shared by createBundle, which writes it, and onCreateViewGuarded, which reads
     * it.
     */
    private static final String BYPASS_2FACTOR_USE_RO = "bypass2FactorUseRo";

    /**
     * Null until setOnIbKeyLandingFragmentListener runs, and every click handler checks it.
     */
    private LandingListener m_listener;

    public void setOnIbKeyLandingFragmentListener(LandingListener listener) {
        m_listener = listener;
    }

    /**
     * For example, createBundle(false) yields a bundle whose flag hides the read-only panel.
     */
    public static Bundle createBundle(boolean activateRO) {
        Bundle res = new Bundle();
        res.putBoolean(BYPASS_2FACTOR_USE_RO, activateRO);
        return res;
    }

    @Override
    protected View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.ibkey_landing_fragment, container, false);

        TextView description = layout.findViewById(R.id.descriptionTextViews);
        // The string id is passed to ResourceStrings together with the "${keyApp}" placeholder;
        // the migrate title and description below are filled the same way.
        description.setText(ResourceStrings.getString(R.string.IBKEY_LANDING_DESCRIPTION, "${keyApp}"));

        // getArguments() is used without a null check, so the fragment needs the bundle from
        // createBundle; Bundle.getBoolean returns false for a missing key, which hides the panel.
        boolean informedROCheckPossible = getArguments().getBoolean(BYPASS_2FACTOR_USE_RO);
        View readOnlyPanel = layout.findViewById(R.id.readOnlyPanel);
        if (informedROCheckPossible) {
            readOnlyPanel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (m_listener != null) {
                        m_listener.onBackCheckRequested();
                    }
                }
            });
        } else {
            // GONE rather than INVISIBLE, so the hidden panel takes no space in the layout.
            readOnlyPanel.setVisibility(View.GONE);
        }

        layout.findViewById(R.id.twoFactorPanel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (m_listener != null) {
                    m_listener.onTwoFactorClicked();
                }
            }
        });

        View migratePanel = layout.findViewById(R.id.migratePanel);
        migratePanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (m_listener != null) {
                    m_listener.onMigrateClicked();
                }
            }
        });
        // The title and description views are looked up inside migratePanel, not the whole layout.
        TextView migrateTitleTextView = migratePanel.findViewById(R.id.migrateTitleTextView);
        migrateTitleTextView.setText(ResourceStrings.getString(R.string.IBKEY_LANDING_MIGRATE_TITLE, "${keyApp}"));
        TextView migrateDescriptionTextView = migratePanel.findViewById(R.id.migrateDescriptionTextView);
        migrateDescriptionTextView.setText(ResourceStrings.getString(R.string.IBKEY_LANDING_MIGRATE_DESCRIPTION, "${keyApp}"));

        return layout;
    }
}

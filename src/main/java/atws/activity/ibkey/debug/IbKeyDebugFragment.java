/*
 * Displays the key app's debug screen: a version row, an identifier, a reset button and an
 * optional push-request button, with clicks forwarded to an IbKeyDebugListener. createFragment
 * packs version, identifier and the push flag into the arguments bundle, onCreateGuarded reads
 * them back, and onCreateViewGuarded builds the views from them. The reset button's enabled state
 * is held in a field so allowResetIbKey works both before and after the view exists.
 */
package atws.activity.ibkey.debug;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import atws.activity.ibkey.IbKeyBaseFragment;
import atws.app.R;
import atws.shared.resources.ResourceStrings;
import atws.shared.util.ViewUtils;

public class IbKeyDebugFragment extends IbKeyBaseFragment {

    private static final String VERSION = "version";
    private static final String IDENTIFIER = "identifier";
    private static final String PUSH = "push";

    /**
     * Set by the host after creation; every click handler checks it for null, so clicks before
     * registration are ignored.
     */
    private IbKeyDebugListener m_listener;
    private String m_version;
    private String m_identifier;
    private boolean m_allowPush;

    private View m_resetIbKeyBtn;
    /**
     * Last requested enabled state of the reset button, kept so a call made before the view exists
     * is applied once the view is inflated.
     */
    private boolean m_allowResetIbKey;

    interface IbKeyDebugListener {

        void onVersionClick();

        void onResetIbKeyClick();

        void onRequestPushClick();
    }

    public void setOnIbKeyDebugFragmentListener(IbKeyDebugListener listener) {
        m_listener = listener;
    }

    /**
     * The base bundle carries bnCode; the three extra keys are read back in onCreateGuarded, so
     * they must stay in step with it.
     */
    public static Bundle createBundle(int bnCode, String version, String identifier, boolean allowPush) {
        Bundle bundle = IbKeyBaseFragment.createBundle(bnCode);
        bundle.putString(VERSION, version);
        bundle.putString(IDENTIFIER, identifier);
        bundle.putBoolean(PUSH, allowPush);
        return bundle;
    }

    public static IbKeyDebugFragment createFragment(int bnCode, String version, String identifier, boolean allowPush) {
        IbKeyDebugFragment ibKeyDebugFragment = new IbKeyDebugFragment();
        ibKeyDebugFragment.setArguments(createBundle(bnCode, version, identifier, allowPush));
        return ibKeyDebugFragment;
    }

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
        m_version = getArguments().getString(VERSION);
        m_identifier = getArguments().getString(IDENTIFIER);
        m_allowPush = getArguments().getBoolean(PUSH);
    }

    @Override
    protected View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.ibkey_debug_fragment, container, false);

        View v = rootView.findViewById(R.id.versionButton);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (m_listener != null) {
                    m_listener.onVersionClick();
                }
            }
        });
        // The version text view is looked up inside the version row, not the root, so it must be a
        // child of that row in the layout.
        TextView textVersion = (TextView) v.findViewById(R.id.versionTextView);
        textVersion.setText(m_version);

        TextView textIdent = (TextView) rootView.findViewById(R.id.identifierTextView);
        textIdent.setText(m_identifier);

        m_resetIbKeyBtn = rootView.findViewById(R.id.resetIbKeyButton);
        m_resetIbKeyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (m_listener != null) {
                    m_listener.onResetIbKeyClick();
                }
            }
        });
        // Applies the state stored by an earlier allowResetIbKey call, since the controller may
        // set it before this view is created.
        ViewUtils.setEnabled(m_resetIbKeyBtn, m_allowResetIbKey);
        TextView textLabel = (TextView) m_resetIbKeyBtn.findViewById(R.id.resetIbKeyLabel);
        textLabel.setText(ResourceStrings.getString(R.string.IBKEY_DEBUG_RESETIBKEY_LABEL, "${keyApp}"));
        TextView textDesc = (TextView) m_resetIbKeyBtn.findViewById(R.id.resetIbKeyDescription);
        textDesc.setText(ResourceStrings.getString(R.string.IBKEY_DEBUG_RESETIBKEY_DESCRIPTION, "${keyApp}"));


        View requestPushBtn = rootView.findViewById(R.id.requestPushButton);
        // Without push the button is hidden with GONE, gets no click handler and takes no layout
        // space.
        if (m_allowPush) {
            requestPushBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (m_listener != null) {
                        m_listener.onRequestPushClick();
                    }
                }
            });
            TextView pushText = (TextView) requestPushBtn.findViewById(R.id.requestPushDescription);
            pushText.setText(ResourceStrings.getString(R.string.IBKEY_DEBUG_REQUESTPUSH_DESCRIPTION, "${keyApp}"));
        } else {
            requestPushBtn.setVisibility(View.GONE);
        }
        return rootView;
    }

    @Override
    protected CharSequence getTitleText() {
        return ResourceStrings.getString(R.string.IBKEY_DEBUG_TITLE2, "${keyApp}");
    }

    public void allowResetIbKey(boolean state) {
        m_allowResetIbKey = state;
        // Before the view is created only the flag is stored, and onCreateViewGuarded applies it
        // later.
        if (m_resetIbKeyBtn != null) {
            ViewUtils.setEnabled(m_resetIbKeyBtn, state);
        }
    }
}

/*
 * Renders the instructions screen from two string resource ids in its arguments and forwards
 * Continue and Cancel to an InfoFragmentListener. A caller builds the arguments with
 * createBundle(title, instructions), and the fragment reads both ids back when its view is
 * created.
 */
package atws.activity.ibkey.enableuser;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import atws.activity.ibkey.IbKeyBaseFragment;
import atws.app.R;
import atws.shared.resources.ResourceStrings;

import text.TemplateFormatter;

/**
 * Instructions shown before a user is enabled, with Continue and Cancel.
 */
public class IbKeyEnableUserInfoFragment extends IbKeyBaseFragment {
    private static final String INSTRUCTIONS = "atws.ibkey.instructions";

    interface InfoFragmentListener {
        void onContinueClicked();

        void onKeyCancelled();
    }

    private InfoFragmentListener m_listener;

    /**
     * Extends the base bundle for the title with the resource id of the instructions text, so both
     * ids are in the arguments when the view is built.
     */
    public static Bundle createBundle(int title, int instructions) {
        Bundle bundle = createBundle(title);
        bundle.putInt(INSTRUCTIONS, instructions);
        return bundle;
    }

    public void setOnIbKeyEnableUserInfoFragmentListener(InfoFragmentListener listener) {
        m_listener = listener;
    }

    @Override
    protected View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ibkey_enable_user_info_fragment, container, false);
        Bundle args = getArguments();
        ((TextView) view.findViewById(R.id.titleTextView)).setText(args.getInt(TITLE));
        // The instructions resource is looked up, passed through TemplateFormatter and then
        // HTML-preprocessed before display, so the text may hold both template fields and markup.
        preprocessHtmlAndSetText((TextView) view.findViewById(R.id.instructionsTextView),
                TemplateFormatter.format(ResourceStrings.getString(args.getInt(INSTRUCTIONS))));
        view.findViewById(R.id.continueButton).setOnClickListener(v -> {
            if (m_listener != null) {
                m_listener.onContinueClicked();
            }
        });
        view.findViewById(R.id.cancelButton).setOnClickListener(v -> {
            if (m_listener != null) {
                m_listener.onKeyCancelled();
            }
        });
        return view;
    }
}

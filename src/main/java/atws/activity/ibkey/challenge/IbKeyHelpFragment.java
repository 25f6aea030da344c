package atws.activity.ibkey.challenge;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import atws.activity.ibkey.IbKeyBaseFragment;
import atws.app.R;
import atws.shared.resources.ResourceStrings;
import atws.shared.ui.HtmlImageGetterFactory;

import text.TemplateFormatter;

public class IbKeyHelpFragment extends IbKeyBaseFragment {

    /**
     * Nothing to set up before the view is created.
     */
    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {}

    @Override
    protected View onCreateViewGuarded(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        View inflated = inflater.inflate(R.layout.ibkey_help_fragment, viewGroup, false);
        TextView descriptionTV = inflated.findViewById(R.id.contentTextView);
        String text = TemplateFormatter.format(ResourceStrings.getString(R.string.IBKEY_HELP_DESCRIPTION));
        // The template is expanded first, then the HTML is preprocessed and rendered, with images
        // loaded through the activity.
        descriptionTV.setText(Html.fromHtml(preprocessHtml(text), HtmlImageGetterFactory.create(getActivity()), null));
        // Makes the links in the help text clickable.
        descriptionTV.setMovementMethod(LinkMovementMethod.getInstance());
        return inflated;
    }
}

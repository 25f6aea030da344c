/*
 * Shows the help text and, when IbKey is activated, a customer check form. The fixed help from
 * resources is rendered as HTML with clickable links and images. requestServerHelp then asks the
 * SDK for localized help and appends either the result or an error description. verifyCustomer
 * reads the code, nonce, id and PIN fields and shows the SDK's verified or not-verified answer.
 * Both requests run as IbKeyAction instances that store the callback's result in a one-element
 * array and show it through the notifier after finish().
 */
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

import AlvoVik.ActivationError;
import AlvoVik.BooleanResultListener;
import AlvoVik.HelpCallback;
import AlvoVik.SdkContext;

import atws.ibkey.IbKeyError;

import com.google.android.material.textfield.TextInputLayout;
import com.ib.ibkey.model.IbKeyInfo;

import java.util.Locale;

public class IbKeyHelpFragment extends IbKeyBaseFragment {

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {}

    @Override
    protected View onCreateViewGuarded(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        View inflated = inflater.inflate(R.layout.ibkey_help_fragment, viewGroup, false);
        TextView descriptionTV = inflated.findViewById(R.id.contentTextView);
        // TemplateFormatter fills placeholders in the resource string before preprocessHtml and
        // Html.fromHtml run.
        String text = TemplateFormatter.format(ResourceStrings.getString(R.string.IBKEY_HELP_DESCRIPTION));
        descriptionTV.setText(Html.fromHtml(preprocessHtml(text), HtmlImageGetterFactory.create(getActivity()), null));
        // LinkMovementMethod is what makes links in the rendered HTML respond to taps.
        descriptionTV.setMovementMethod(LinkMovementMethod.getInstance());
        requestServerHelp(descriptionTV);
        if (IbKeyInfo.isIbKeyActivated()) {
            View check = inflated.findViewById(R.id.customerCheck);
            check.setVisibility(View.VISIBLE);
            check.findViewById(R.id.verifyCustomerButton).setOnClickListener(v -> verifyCustomer(check));
        }
        return inflated;
    }

    /** The server's help text follows the fixed one. */
    private void requestServerHelp(final TextView descriptionTV) {
        // A one-element array lets the SDK callback hand its text to the notifier lambda, since
        // inner classes and lambdas can only capture effectively final locals.
        final String[] help = new String[1];
        new IbKeyInfo.IbKeyAction("HelpAction", IbKeyInfo.defaultSdk(), null) {
            @Override
            protected Runnable createNotifier() {
                return () -> {
                    // The append is skipped if no text arrived or the fragment's view is gone, so
                    // a late answer after the screen closed changes nothing.
                    if (help[0] != null && getView() != null) {
                        descriptionTV.append("\n\n" + help[0]);
                    }
                };
            }

            @Override
            protected void execute(SdkContext sdk) {
                // Only the language code of the default locale is sent, for example "en" for
                // English (US).
                sdk.getHelp(null, Locale.getDefault().getLanguage(), new HelpCallback() {
                    @Override
                    public void onHelpText(String text) {
                        help[0] = text;
                        finish();
                    }

                    @Override
                    public void onError(ActivationError e) {
                        // An error is shown in the help text as well, as the error's description.
                        help[0] = new IbKeyError(e).getDescription();
                        finish();
                    }
                });
            }
        }.start();
    }

    /** The customer check: the device signs what support gave with the keys the PIN opens; the server's answer is shown. */
    private void verifyCustomer(final View check) {
        final String code = text(check, R.id.customerCodeHolder);
        final String nonce = text(check, R.id.customerNonceHolder);
        final String id = text(check, R.id.customerIdHolder);
        final String pin = text(check, R.id.customerPinHolder);
        final TextView result = check.findViewById(R.id.customerCheckResult);
        final String[] answer = new String[1];
        new IbKeyInfo.IbKeyAction("CustomerCheckAction", IbKeyInfo.defaultSdk(), null) {
            @Override
            protected Runnable createNotifier() {
                return () -> result.setText(answer[0]);
            }

            @Override
            protected void execute(SdkContext sdk) {
                sdk.verifyCustomer(pin, code, nonce, id, new BooleanResultListener() {
                    @Override
                    public void onResult(boolean verified) {
                        // True shows the verified string and false the not-verified string; an
                        // error shows its description instead.
                        answer[0] = ResourceStrings.getString(verified ? R.string.IBKEY_CUSTOMER_VERIFIED : R.string.IBKEY_CUSTOMER_NOT_VERIFIED);
                        finish();
                    }

                    @Override
                    public void onError(ActivationError e) {
                        answer[0] = new IbKeyError(e).getDescription();
                        finish();
                    }
                });
            }
        }.start();
    }

    private static String text(View root, int holderId) {
        // Each holder id must be a TextInputLayout with an edit text; the value is read as typed
        // and is empty when blank.
        return ((TextInputLayout) root.findViewById(holderId)).getEditText().getText().toString();
    }
}

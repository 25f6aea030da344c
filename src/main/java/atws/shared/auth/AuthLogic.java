/*
 * Drives the security-code step of authentication on a host screen. The constructor finds the code
 * fields, buttons and panels in the host's content view, applies the hide and show id lists, wires
 * listeners and restores any saved challenge. refreshChallenge reads the current challenge from
 * the host's AuthProcessor and shows it as an image for type 1 or as text for type 4, clearing
 * typed input when a shown challenge is replaced. Typed codes leave through submitCode to
 * host.onAuthCodeSubmit. Dialog ids that listeners pass to activity.showDialog are built by
 * createDialog. The two challenge fields carry over recreation through saveState and the
 * constructor.
 */
package atws.shared.auth;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import utils.AppLog;
import utils.CryptoUtils;
import utils.DebugLogger;
import common.Lists;

import atws.shared.AppResources;
import atws.shared.AppResources.IdRes;
import atws.shared.AppResources.LayoutIds;
import atws.shared.AppResources.StringKey;
import atws.shared.app.AppSettings;
import atws.shared.auth.DsaAuthUtil.DsaAuthState;
import atws.shared.app.AppHolder;
import atws.shared.resources.ResourceStrings;
import atws.shared.ui.SimpleTextWatcher;
import atws.shared.ui.TwsToolbar;
import atws.shared.util.ViewUtils;

import com.connection.auth2.AuthDebug;
import com.connection.auth2.AuthProcessor;
import com.connection.auth2.BingoAuthProcessor;
import com.connection.auth2.ChangeDeviceProcessor;
import com.connection.auth2.OtpDelivery;
import com.connection.auth2.SdsaAuthProcessor;
import com.connection.auth2.SecureDeviceAuthProcessor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.control.Control;
import app.control.LoginTelemetryManager;

public class AuthLogic {
    private static final DebugLogger LOG = new DebugLogger("AuthLogic: ");

    /**
     * Supplies the views, view ids and current AuthProcessor and receives the submit,
     * change-device and read-only callbacks; the listeners read it long after construction, so it
     * is always the live host.
     */
    private AuthLogicHost host;

    private final boolean readOnly;

    private final EditText codeField;
    private final EditText codeField2;

    /**
     * Set only by showPlatinumChallenge, to 4 or 5; it stays 0 before that, but codeWatcher is
     * attached only after it is set.
     */
    private int minCodeLength;

    private final View readOnlySubmit;
    private final View readOnlyInfo;

    private final View changeDevice;

    private final View closeButton;

    private final View addsContainer;

    private final TextView addsText;

    private final View challengeText;

    private final View bingoMessageText;

    private final View indexNumbers;

    /**
     * Raw image bytes of the type 1 challenge; null until one arrives. refreshChallenge compares
     * it to spot a new challenge, and saveState stores it in the bundle.
     */
    private byte[] bingoChallenge;

    /**
     * Text challenge for type 4. It decides isSixDigitCode and is also copied into the key-app
     * JSON by doOnePass.
     */
    private String platinumChallenge;

    /**
     * Same ids as the hide list given to the constructor; updateVisibility keeps the index-numbers
     * view hidden when its id is among them.
     */
    private final List<Integer> indexNumberIds;

    private int authType;

    /**
     * Enables the second field once the first holds at least minCodeLength characters. For
     * example, with minCodeLength 5, "1234" keeps it disabled and "12345" enables it.
     */
    private final TextWatcher codeWatcher = new SimpleTextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            final String code = codeField.getText().toString();
            final int length = code.length();

            boolean wasEnabled = codeField2.isEnabled();

            if (!wasEnabled) {
                codeField2.setEnabled(AppLog.isNotEmpty(code) && length >= minCodeLength);

                // Focus moves only when this call has just enabled the field and it is not already
                // focused, so later keystrokes do not keep pulling focus.
                if (!codeField2.hasFocus() && wasEnabled != codeField2.isEnabled()) {
                    codeField2.requestFocus();
                }
            }
        }
    };

    /**
     * Returns true for every action, so the IME event is always consumed, but only DONE submits.
     */
    private final TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                submitCode();
            }
            return true;
        }
    };

    private final View.OnKeyListener keyListener = new View.OnKeyListener() {
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            int id = v.getId();
            // Only a key-down of ENTER on either code field submits; any other key returns false
            // so normal typing still reaches the field.
            if ((id == host.editAuthCodeViewId() || id == host.editAuthCode2ViewId()) && event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_ENTER:
                        submitCode();
                        return true;
                    default:
                        break;
                }
            }
            return false;
        }
    };

    private ImageView securityHelp;

    /**
     * Auth types accepted by isValidCodeType; any other value returns false there.
     */
    private static final List<Integer> validTypes = new ArrayList<Integer>(Arrays.asList(1, 2, 3, 4, 7, 8));

    /**
     * Callbacks and lookups the screen hosting this logic must provide; the DsaAuthListener parent
     * supplies onChangeDevice and onAuthCodeSubmit used below.
     */
    public interface AuthLogicHost extends DsaAuthUtil.DsaAuthListener {
        TwsToolbar getTwsToolbar();

        View contentView();

        Activity activity();

        int imageChallengeViewId();

        int editAuthCodeViewId();

        int editAuthCode2ViewId();

        int textChallengeViewId();

        AuthProcessor authProcessor();

        void onB2fRoClick();
    }

    public static boolean isValidCodeType(int type) {
        return validTypes.contains(type);
    }

    /**
     * The content view must contain the read-only submit and change-device views, and the toolbar
     * must contain the help icon, because these are used without null checks. Optional views such
     * as the ads container, read-only info and challenge texts are checked first.
     */
    public AuthLogic(final AuthLogicHost pHost,
                     Bundle savedInstanceState,
                     int[] pHideIds,
                     int[] pShowIds,
                     int pAuthType,
                     boolean fromLogin,
                     boolean readOnly,
                     final Runnable callback) {
        host = pHost;
        authType = pAuthType;
        this.readOnly = readOnly;
        View contentView = host.contentView();

        codeField = (EditText) contentView.findViewById(host.editAuthCodeViewId());
        codeField.setOnEditorActionListener(editorActionListener);
        codeField.setOnKeyListener(keyListener);

        codeField2 = (EditText) contentView.findViewById(host.editAuthCode2ViewId());

        addsText = (TextView) contentView.findViewById(IdRes.adds_text_view);

        addsContainer = contentView.findViewById(IdRes.adds_container);

        closeButton = contentView.findViewById(IdRes.close_button_id);

        challengeText = contentView.findViewById(IdRes.challenge_txt);

        bingoMessageText = contentView.findViewById(IdRes.text_bingo_message_txt);

        indexNumbers = contentView.findViewById(IdRes.text_index_numbers);

        // Kept so that updateVisibility can later tell whether the index-numbers view was meant to
        // stay hidden.
        indexNumberIds = Lists.toList(pHideIds);

        if (addsContainer != null) addsContainer.setVisibility(View.GONE);

        TwsToolbar toolbar = pHost.getTwsToolbar();

        securityHelp = (ImageView) toolbar.findViewById(IdRes.securityCodeHelp);

        if (fromLogin) toolbar.setNavigationType(TwsToolbar.NavigationType.BACK);

        securityHelp.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The help icon only runs the caller's callback; what help is shown is decided by
                // the caller.
                callback.run();
            }

        });

        // Must run before the submit/cancel width check below, which reads the visibilities set
        // here.
        applyVisibility(contentView, pHideIds, pShowIds);

        if (fromLogin) {
            TextView authSettingsDescriptionText = (TextView) contentView.findViewById(IdRes.challenge_description);
            authSettingsDescriptionText.setText(Html.fromHtml(ResourceStrings.getString(StringKey.CHALLENGE_DESCRIPTION)));
        }

        View submitButton = contentView.findViewById(IdRes.button_submit);
        View cancelButton = contentView.findViewById(IdRes.button_cancel);
        // When only one of the two buttons ends up visible, it is stretched to full width. For
        // example, submit VISIBLE and cancel GONE makes submit MATCH_PARENT.
        if (submitButton != null && cancelButton != null) {
            if (submitButton.getVisibility() == View.VISIBLE && cancelButton.getVisibility() != View.VISIBLE) {
                submitButton.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            } else if (submitButton.getVisibility() != View.VISIBLE && cancelButton.getVisibility() == View.VISIBLE) {
                cancelButton.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            }
        }

        // Both code fields are assigned above, so showPlatinumChallenge can configure them here. A
        // restored bingo image is only redrawn when its bytes are non-null.
        if (savedInstanceState != null) {
            bingoChallenge = savedInstanceState.getByteArray("bingoChallenge");
            if (bingoChallenge != null) {
                showBingoImage();
            }

            platinumChallenge = savedInstanceState.getString("platinumChallenge");
            if (AppLog.isNotEmpty(platinumChallenge)) {
                showPlatinumChallenge();
            }
        }

        readOnlySubmit = contentView.findViewById(IdRes.auth_read_only_submit);

        readOnlySubmit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                submitReadOnly();
            }
        });

        readOnlyInfo = contentView.findViewById(IdRes.ro_info);

        final Activity activity = pHost.activity();
        if (readOnlyInfo != null) {
            readOnlyInfo.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Id 88 is resolved by createDialog into the read-only description dialog.
                    activity.showDialog(88);
                }
            });
        }

        changeDevice = contentView.findViewById(IdRes.auth_change_device);

        changeDevice.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                host.onChangeDevice();
            }
        });

        TextView nodsa = (TextView) contentView.findViewById(IdRes.no_dsa_message);
        if (nodsa != null) {
            nodsa.setText(ResourceStrings.getString(StringKey.NO_DSA_MESSAGE, "AuthApp"));
        }

        TextView sdsa = (TextView) contentView.findViewById(IdRes.sdsa);
        if (sdsa != null) {
            sdsa.setText(ResourceStrings.getString(StringKey.WAITING_DSA, "AuthApp"));
        }

        // Types 7 and 8 take at most 6 characters and numeric input.
        if (isSecondaryType(authType)) {
            codeField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
            codeField.setInputType(InputType.TYPE_CLASS_NUMBER);
        }

        // Both the request-new-code button and the automatic prompt open dialog 143, which
        // createDialog builds as the delivery-method picker.
        if (authType == 8) {
            contentView.findViewById(IdRes.button_req_new_security_code).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (host.activity() != null) {
                        host.activity().showDialog(143);
                    }
                }
            });

            // show the delivery method dialog right away when the processor asks for it
            AuthProcessor processor = host.authProcessor();
            boolean show = processor instanceof SecureDeviceAuthProcessor && ((SecureDeviceAuthProcessor) processor).isDeliveryChoiceRequired();
            if (show) {
                activity.showDialog(143);
            }
        }

        // Set after the type-specific setup, so from the login screen both fields are numeric
        // whatever the type.
        if (fromLogin) {
            codeField.setInputType(InputType.TYPE_CLASS_NUMBER);
            codeField2.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
    }

    /**
     * @return true if aborted
     */
    public static boolean abortIfPassed(AuthProcessor authProcessor, Activity activity) {
        // The message is non-null only for a null processor or a ChangeDeviceProcessor; any other
        // processor leaves the activity running and returns false.
        String msg =
                authProcessor == null ? "Abort due to already passed auth! " :
                        (authProcessor instanceof ChangeDeviceProcessor ? "Abort due \"CHANGE DEVICE\"! " : null)
                ;

        if (AppLog.isNotEmpty(msg)) {
            AppLog.log(msg + activity);
            activity.finish();
            return true;
        }
        return false;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    private void hideKeyboard() {
        // Uses the first code field's window token, so the keyboard is hidden even when the second
        // field has focus.
        ViewUtils.hideKeyboard(host.contentView().getContext(), codeField.getWindowToken());
    }

    /**
     * Hides every id in pHideIds, then shows every id in pShowIds, so an id found in both lists
     * ends up visible. Ids with no matching view are skipped.
     */
    private static void applyVisibility(View pContentView, int[] pHideIds, int[] pShowIds) {
        boolean hasReadOnly = false;

        for (int id : pHideIds) {
            View v = pContentView.findViewById(id);
            if (v != null) {
                v.setVisibility(View.GONE);
            }
            // Remembers whether the caller decided the read-only panel's visibility itself.
            hasReadOnly = (hasReadOnly || id == IdRes.auth_read_only_panel);
        }

        for (int id : pShowIds) {
            View v = pContentView.findViewById(id);
            if (v != null) {
                v.setVisibility(View.VISIBLE);
            }
        }

        // The panel was not in the hide list, so whether read-only access is allowed decides its
        // visibility, unless it was also in the show list.
        if (!hasReadOnly) {
            View v = pContentView.findViewById(IdRes.auth_read_only_panel);
            if (v != null) {
                v.setVisibility(AppHolder.instance().isReadOnlyAccessAllowed() ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * For a six-digit challenge: help visible, challenge text visible, bingo message gone, index
     * numbers gone. With both flags false: help gone, challenge text gone, bingo message visible,
     * index numbers visible unless their id was in the hide list.
     */
    public void updateVisibility(boolean isSixDigitCode, boolean isTokenChallenge) {
        securityHelp.setVisibility((isSixDigitCode || isTokenChallenge) ? View.VISIBLE : View.GONE);

        if (challengeText != null) {
            challengeText.setVisibility(isSixDigitCode ? View.VISIBLE : View.GONE);
        }

        if (bingoMessageText != null) {
            bingoMessageText.setVisibility(isSixDigitCode ? View.GONE : View.VISIBLE);
        }

        if (indexNumbers != null) {
            int authViewId = indexNumbers.getId();

            indexNumbers.setVisibility((isSixDigitCode || indexNumberIds.contains(authViewId)) ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Does nothing when the layout has no ads text view; otherwise the close button and ads
     * container are assumed present. The ad text is formatted with the literal "${keyApp}" as its
     * argument.
     */
    public void setupAds(final Intent intent) {
        if (addsText == null) return;

        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                addsContainer.setVisibility(View.GONE);

                // Writing false into the caller's intent means any later reader of that intent's
                // show.dsa.ads extra sees ads as dismissed.
                intent.putExtra("show.dsa.ads", false);
                DsaAuthUtil.hideAds();
            }

        });

        addsContainer.setVisibility(View.VISIBLE);
        String adsText = ResourceStrings.getString(StringKey.TWO_FACTOR_ADVERTISEMENT, "${keyApp}");

        addsText.setText(adsText);
    }

    /**
     * Only auth type 4 does anything, and then the host's processor must be an SdsaAuthProcessor
     * because it is cast without a check. The key app is launched only when DSA is enabled and the
     * state is STANDALONE.
     */
    public void doOnePass() {
        LOG.log("doOnePass()");

        if (authType == 4) {
            // hand the SDSA challenge over to the key app
            SdsaAuthProcessor auth = (SdsaAuthProcessor) host.authProcessor();
            if (DsaAuthUtil.isDsaEnabled(auth)) {
                String verifier = auth.getVerifier();
                DsaAuthState sdsaAvailable = DsaAuthUtil.getState(auth.getChallenge(), verifier);
                LOG.log(" sdsaAvailable=" + sdsaAvailable, true);
                if (sdsaAvailable == DsaAuthState.STANDALONE) {
                    int tokenSubtype = auth.getTokenSubtype();

                    List<?> tokens = auth.getTokens();
                    // For example, two tokens set hasManyTokens, which adds the "chgdev" entry
                    // below; zero or one token leaves it out.
                    boolean hasManyTokens = !AppLog.isEmpty(tokens) && tokens.size() > 1;

                    if (AuthDebug.isEnabled()) {
                        LOG.log(" verifier=" + verifier + " tokenSubType=" + tokenSubtype + (hasManyTokens ? (";tokens list=" + tokens) : ""), true);
                    }

                    AppLog.log("AuthApp is not activated", true);

                    StringBuilder jsonStrBuilder = new StringBuilder("{");
                    // The challenge comes from the stored platinumChallenge, not the processor, so
                    // refreshChallenge or a restored state must have set it first. tokenSubtype is
                    // written as a bare number and the other values as quoted strings.
                    jsonStrBuilder.append("\"challenge\":\"" + platinumChallenge + "\"")
                            .append(",\"tokenSubtype\":" + tokenSubtype + "")
                            .append(",\"verifier\":\"" + verifier + "\"");


                    jsonStrBuilder.append(",\"callback\":\"exampleapp://dsa.example/\"");

                    if (hasManyTokens) {
                        jsonStrBuilder.append(",\"chgdev\": \"enabled\"");
                    }

                    jsonStrBuilder.append("}");

                    // The key app receives the JSON only in Base64 form through
                    // DsaAuthUtil.launchKeyApp.
                    String base64str = DsaAuthUtil.toBase64(jsonStrBuilder.toString());

                    if (AuthDebug.isEnabled()) {
                        LOG.log(" json=" + jsonStrBuilder + "  base64str=" + base64str, true);
                    }

                    DsaAuthUtil.launchKeyApp(host.activity(), base64str);
                }
            }
        }
    }

    /**
     * Returns null and logs an error when the host's processor is not a SecureDeviceAuthProcessor;
     * otherwise builds a cancelable list dialog of the offered delivery methods, titled by a
     * custom view.
     */
    private Dialog createDeliveryDialog() {
        Dialog dialog = null;
        AuthProcessor p = host.authProcessor();
        if (p instanceof SecureDeviceAuthProcessor) {
            final OtpDelivery.Options info = ((SecureDeviceAuthProcessor) p).getDeliveryOptions();
            final Activity activity = host.activity();
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity).setCancelable(true);
            final LayoutInflater layoutInflater = LayoutInflater.from(activity);
            final View dialogView = layoutInflater.inflate(LayoutIds.app_compat_dialog_title, null);
            builder.setCustomTitle(dialogView).setCancelable(true);

            final TextView title = ((TextView) dialogView.findViewById(IdRes.title));
            final TextView subtitle = ((TextView) dialogView.findViewById(IdRes.subtitle));
            final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) subtitle.getLayoutParams();
            // Only the subtitle's top margin is changed, to the medium component gap; the other
            // margins are kept.
            params.setMargins(params.leftMargin, ResourceStrings.getDimensionPixelSize(AppResources.DimenIds.component_med_gap), params.rightMargin, params.bottomMargin);

            title.setText(StringKey.PICK_YOUR_DELIVERY_METHOD);
            subtitle.setText(info.getDescription());
            final DeliveryMethodAdapter adapter = new DeliveryMethodAdapter(activity, info);
            builder.setAdapter(adapter,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The processor is checked again at click time because the host may
                            // hold a different processor by then.
                            if (!(host.authProcessor() instanceof SecureDeviceAuthProcessor)) {
                                AppLog.err("AuthLogic.createRequestOtpNewSecurityCodeDialog: incorrect processor");
                                return;
                            }
                            if (which >= 0) {
                                final SecureDeviceAuthProcessor processor = (SecureDeviceAuthProcessor) host.authProcessor();
                                // These ids match the ones DeliveryMethodAdapter gives to SMS,
                                // voice and email; a successful request returns before the toast.
                                switch (((DeliveryMethodAdapter.DeliveryMethod) adapter.getItem(which)).id) {
                                    case 1:
                                        processor.requestSms();
                                        return;
                                    case 2:
                                        processor.requestVoiceCall();
                                        return;
                                    case 4:
                                        processor.requestEmail();
                                        return;
                                    default:
                                        AppLog.err("AuthLogic.createRequestOtpNewSecurityCodeDialog: unknown delivery method is selected by user.");
                                }
                            } else {
                                AppLog.err("AuthLogic.createRequestOtpNewSecurityCodeDialog: non delivery method selector button is clicked by user.");
                            }

                            // Reached only when no request was sent, that is for an unknown id or
                            // a negative position, and asks the user to pick again.
                            Toast.makeText(activity, StringKey.PICK_YOUR_DELIVERY_METHOD, Toast.LENGTH_LONG).show();
                        }
                    });
            dialog = builder.create();
        } else {
            AppLog.err("AuthLogic:reqNewCode failed due wrong processor.");
        }
        return dialog;
    }

    public static DsaAuthState getDsaType(AuthProcessor authProcessor) {
        // A non-null processor must be an SdsaAuthProcessor; a null one yields
        // MERGED_NOT_ACTIVATED.
        SdsaAuthProcessor auth = (SdsaAuthProcessor) authProcessor;

        if (auth != null) {
            String verifier = auth.getVerifier();
            return DsaAuthUtil.getState(auth.getChallenge(), verifier);
        } else {
            return DsaAuthState.MERGED_NOT_ACTIVATED;
        }
    }

    public void saveState(Bundle bundle) {
        // Keys must match those read back in the constructor; null values are stored as they are.
        bundle.putByteArray("bingoChallenge", bingoChallenge);
        bundle.putString("platinumChallenge", platinumChallenge);
    }

    /**
     * Redraws only when the challenge differs from the one shown. The typed fields are cleared
     * only when an earlier challenge was replaced. For example, stored null and new bytes means
     * draw without clearing, while stored A and new B means draw and clear both fields.
     */
    public void refreshChallenge() {
        //challenge changed - update
        boolean resetCode = false;

        AuthProcessor p = host.authProcessor();

        if (authType == 1) {
            BingoAuthProcessor bingoAuth = (BingoAuthProcessor) p;
            if (bingoAuth != null) {
                byte[] tempChallenge = bingoAuth.getChallenge();
                if (bingoChallenge == null || !Arrays.equals(bingoChallenge, tempChallenge)) {
                    resetCode = (bingoChallenge != null);

                    bingoChallenge = tempChallenge;
                    showBingoImage();
                }
            }
        } else if (authType == 4) {
            SdsaAuthProcessor sdsa = (SdsaAuthProcessor) p;
            if (sdsa != null) {
                String tempChallenge = sdsa.getChallenge();

                // An empty stored challenge counts as the first arrival, so it redraws without
                // clearing the fields.
                if (AppLog.isEmpty(platinumChallenge) || !AppLog.equal(platinumChallenge, tempChallenge)) {
                    resetCode = AppLog.isNotEmpty(platinumChallenge);

                    platinumChallenge = tempChallenge;
                    showPlatinumChallenge();
                }
            }
        }
        if (resetCode) {
            codeField.setText("");
            codeField2.setText("");
        }
    }

    private void showPlatinumChallenge() {
        final SdsaAuthProcessor sdsa = (SdsaAuthProcessor) host.authProcessor();
        boolean dsaEnabled = DsaAuthUtil.isDsaEnabled(sdsa);

        // When DSA is enabled and available the challenge is only logged, not shown on screen.
        if (dsaEnabled && getDsaType(sdsa).isAvailable()) {
            LOG.log("AUTHENTICATION_SDSA m_platinumChallenge=" + platinumChallenge, true);
        } else {
            final TextView challengeTextView = getTextChallengeView(host.textChallengeViewId());
            challengeTextView.setText(CryptoUtils.concat(ResourceStrings.getString(StringKey.CHALLENGE), ": ", platinumChallenge));

            if (isSixDigitCode()) {
                // the second field stays disabled until the first one holds enough digits,
                // then it is enabled and focused; once enabled it is not disabled again
                AppLog.log("Auth 'Gold Card': challenge received - displaying 'Security Code' second field.");

                codeField2.setEms(5);
                codeField.setEms(5);

                codeField2.setVisibility(View.VISIBLE);
                codeField2.setEnabled(false);

                // With DSA enabled the first field needs 4 characters before the second opens,
                // otherwise 5.
                minCodeLength = dsaEnabled ? 4 : 5;

                codeField.addTextChangedListener(codeWatcher);
                // Called once by hand so text already in the first field, such as after
                // recreation, is checked at once.
                codeWatcher.onTextChanged(null, 0, 0, 0);

                codeField2.setOnEditorActionListener(editorActionListener);
                codeField2.setOnKeyListener(keyListener);

            }
        }
    }

    public TextView getTextChallengeView(int id) {
        // Cast without a check, so the id must name a TextView; a missing view gives null.
        View view = host.contentView().findViewById(id);
        return (TextView) view;
    }

    private boolean isSixDigitCode() {
        // True only when the challenge with spaces removed has exactly 6 characters. For example,
        // "123 456" is true and "12345" is false.
        return AppLog.notNull(platinumChallenge).replaceAll(" ", "").length() == 6;
    }

    private void showBingoImage() {
        // Callers check that bingoChallenge is non-null first; the decoded bitmap goes through
        // ViewUtils.prepareBitmap before it is shown.
        Bitmap bitmap = BitmapFactory.decodeByteArray(bingoChallenge, 0, bingoChallenge.length);
        bitmap = ViewUtils.prepareBitmap(bitmap);
        ((ImageView) host.contentView().findViewById(host.imageChallengeViewId())).setImageBitmap(bitmap);
    }

    public void submitCode() {
        String typedCode = codeField.getText().toString().trim();
        // Any pending auth session request is cancelled before the new code is handed over.
        Control.getInstance().getConnection().authSession().cancelPending();

        hideKeyboard();

        String code = typedCode;

        // For a six-digit challenge the two fields are joined, for example "12345" and "6789" give
        // "123456789"; otherwise only the first field is sent.
        if (isSixDigitCode()) {
            code += codeField2.getText().toString().trim();
        }

        host.onAuthCodeSubmit(code);
    }

    public void submitReadOnly() {
        // Follows the same keyboard-hide and pending-cancel steps as submitCode, then lets the
        // host handle the read-only choice.
        hideKeyboard();

        Control.getInstance().getConnection().authSession().cancelPending();

        host.onB2fRoClick();
    }

    public Dialog createDialog(int id) {
        // Unknown ids return null. Id 85 gives the bingo info dialog, 88 the read-only description
        // and 143 the delivery-method picker, which may itself be null.
        Dialog dialog = null;

        if (id == 85) {
            dialog = ViewUtils.createInfoDialog(host.activity(), StringKey.BINGO_LOGIN_INFO_MESSAGE, null);

        } else if (id == 88) {
            dialog = ViewUtils.createInfoDialog(host.activity(), StringKey.ENTER_READ_DESCRIPTION, null);

        } else if (id == 143) {
            dialog = createDeliveryDialog();
        }

        return dialog;
    }

    public static void logout(boolean interactive) {
        logout(interactive, null);
    }

    public static void logout(boolean interactive, Activity activity) {
        // Clears DSA state and logs out through AppSettings; the activity, when given, is finished
        // before the telemetry reset.
        DsaAuthUtil.reset();
        AppSettings.instance().logout(interactive);

        if (activity != null) {
            activity.finish();
        }

        LoginTelemetryManager.INSTANCE.reset();
    }

    public void setChangeDeviceVisible(boolean visible) {
        changeDevice.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void updateHint(boolean isAa, boolean isSd) {
        String codeHint;

        // isSd wins over isAa; with neither flag set, the hint asks for card values.
        if (isSd) {
            codeHint = ResourceStrings.getString(StringKey.ENTER_RESPONSE_CODE);
        } else if (isAa) {
            codeHint = ResourceStrings.getString(StringKey.ENTER_CODE);
        } else {
            codeHint = ResourceStrings.getString(StringKey.CARD_VALUES);
        }

        codeField.setHint(codeHint);
    }

    public static boolean isSecondaryType(int authType) {
        // Types 7 and 8 are the only secondary types; the constructor gives them the 6-character
        // numeric limit.
        return authType == 7 || authType == 8;
    }
}

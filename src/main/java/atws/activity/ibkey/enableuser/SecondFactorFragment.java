/*
 * Shows the challenge of one second factor and passes the typed response, together with its
 * SecondFactorType, to a SecondFactorListener. createBundle packs the type, the challenge text, an
 * optional picture and whether another factor may be chosen. The caller sets that bundle as the
 * arguments, and onCreateViewGuarded lays out the screen from it. The response field is kept in
 * m_responseHolder so the listener can mark it later through setResponseValidity.
 */
package atws.activity.ibkey.enableuser;

import AlvoVik.SecondFactorType;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import atws.activity.ibkey.IbKeyBaseFragment;
import atws.app.R;

import com.google.android.material.textfield.TextInputLayout;
import com.ib.ibkey.IbKeyValidationError;

/**
 * Asks for the response of the second factor the server chose: the code received by SMS, or the
 * answer to the challenge shown (as text or picture).
 */
public class SecondFactorFragment extends IbKeyBaseFragment {
    private static final String TYPE = "atws.ibkey.secondFactor.type";
    private static final String CHALLENGE = "atws.ibkey.secondFactor.challenge";
    private static final String IMAGE = "atws.ibkey.secondFactor.image";
    private static final String CAN_CHOOSE = "atws.ibkey.secondFactor.canChoose";

    interface SecondFactorListener {
        void onSubmitClicked(SecondFactorType type, String response);

        /** Another second factor is to be chosen. */
        void onChooseAnotherClicked();
    }

    private SecondFactorListener m_listener;
    /**
     * Stays null until the view is created, which is why setResponseValidity checks it first.
     */
    private TextInputLayout m_responseHolder;

    public static Bundle createBundle(SecondFactorType type, String challenge, Bitmap image, boolean canChoose) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(TYPE, type);
        bundle.putString(CHALLENGE, challenge);
        bundle.putParcelable(IMAGE, image);
        bundle.putBoolean(CAN_CHOOSE, canChoose);
        return bundle;
    }

    public void setOnSecondFactorFragmentListener(SecondFactorListener listener) {
        m_listener = listener;
    }

    public void setResponseValidity(IbKeyValidationError error) {
        if (m_responseHolder != null) {
            setEditTextErrorState(m_responseHolder, error);
        }
    }

    @Override
    protected View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ibkey_second_factor_fragment, container, false);
        Bundle args = getArguments();
        final SecondFactorType type = (SecondFactorType) args.getSerializable(TYPE);
        TextView challenge = view.findViewById(R.id.challengeTextView);
        String challengeText = args.getString(CHALLENGE);
        // The SMS type always shows the fixed SMS prompt, and so does any type that has no
        // challenge text. Every other type shows its challenge text as given.
        if (type == SecondFactorType.SMS || challengeText == null) {
            challenge.setText(R.string.IBKEY_SECOND_FACTOR_SMS);
        } else {
            challenge.setText(challengeText);
        }
        ImageView image = view.findViewById(R.id.challengeImageView);
        Bitmap bitmap = args.getParcelable(IMAGE);
        // Without a picture the image view is removed from the layout rather than left empty, so
        // it takes no space.
        if (bitmap != null) {
            image.setImageBitmap(bitmap);
        } else {
            image.setVisibility(View.GONE);
        }
        m_responseHolder = view.findViewById(R.id.responseHolder);
        addClearingTextChangedListener(m_responseHolder);
        view.findViewById(R.id.submitButton).setOnClickListener(v -> {
            if (m_listener != null) {
                // The response is sent as typed, untrimmed and unchecked, and validation is left
                // to the listener.
                m_listener.onSubmitClicked(type, m_responseHolder.getEditText().getText().toString());
            }
        });
        View choose = view.findViewById(R.id.chooseAnotherButton);
        // A missing CAN_CHOOSE entry reads as false, which hides the choose-another button.
        if (args.getBoolean(CAN_CHOOSE)) {
            choose.setOnClickListener(v -> {
                if (m_listener != null) {
                    m_listener.onChooseAnotherClicked();
                }
            });
        } else {
            choose.setVisibility(View.GONE);
        }
        return view;
    }
}

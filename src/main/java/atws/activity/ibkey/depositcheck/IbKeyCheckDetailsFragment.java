/*
 * Displays the details of one deposited check: account, amount, date, colored status, optional
 * status message, request id, routing and account numbers, and the check image. The host may call
 * setCheck at any time; the check and bitmap are stored and drawn at once only if the views exist,
 * otherwise onViewCreatedGuarded draws them. Theme colors are read once in onCreateGuarded and
 * passed into the check's formatting methods. The content rows are inflated into a ViewStub whose
 * id, like the image and progress bar ids, comes from overridable getters.
 */
package atws.activity.ibkey.depositcheck;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import atws.activity.ibkey.IbKeyBaseFragment;
import atws.activity.ibkey.directdebit.ImageFragment;
import atws.app.R;
import atws.ibkey.check.DdCheck;
import atws.shared.util.ViewUtils;

public class IbKeyCheckDetailsFragment extends IbKeyBaseFragment {

    private ImageView m_checkIV;
    private ProgressBar m_updatingPB;
    private TextView m_accountTV;
    private TextView m_amountTV;
    private TextView m_dateTV;
    private TextView m_statusTV;
    private TextView m_statusMessageTV;
    private TextView m_idTV;
    private TextView m_checkRoutingNumberTV;
    private TextView m_checkAccountNumberTV;

    private DdCheck m_check;
    private Bitmap m_image;
    private int m_negativeFgColor;
    private int m_positiveFgColor;
    private int m_secondaryFgColor;

    public static IbKeyCheckDetailsFragment createFragment() {
        return new IbKeyCheckDetailsFragment();
    }

    @Override
    protected void onCreateGuarded(Bundle savedState) {
        super.onCreateGuarded(savedState);
        Context context = getContext();
        m_negativeFgColor = ViewUtils.getThemeColor(context, R.attr.negative);
        m_positiveFgColor = ViewUtils.getThemeColor(context, R.attr.positive);
        m_secondaryFgColor = ViewUtils.getThemeColor(context, R.attr.secondary_text);
    }

    protected View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        return inflater.inflate(R.layout.ibkey_check_details_fragment, container, false);
    }

    @Override
    protected void onViewCreatedGuarded(View view, Bundle savedInstanceState) {
        super.onViewCreatedGuarded(view, savedInstanceState);

        m_checkIV = (ImageView) view.findViewById(getCheckImageViewId());

        m_updatingPB = (ProgressBar) view.findViewById(getProgressBarId());

        ViewStub contentVS = (ViewStub) view.findViewById(getContentViewStubId());
        // The stub gets its layout here, so a subclass with its own outer layout can reuse these
        // content rows by overriding the id getters.
        contentVS.setLayoutResource(R.layout.ibkey_check_details_content);

        View content = contentVS.inflate();

        m_accountTV = (TextView) content.findViewById(R.id.accountValue);
        m_amountTV = (TextView) content.findViewById(R.id.amountValue);
        m_dateTV = (TextView) content.findViewById(R.id.dateValue);
        m_statusTV = (TextView) content.findViewById(R.id.statusValue);
        m_statusMessageTV = (TextView) content.findViewById(R.id.statusMessageValue);
        m_idTV = (TextView) content.findViewById(R.id.requestIdValue);
        m_checkRoutingNumberTV = (TextView) content.findViewById(R.id.checkRoutingNumberValue);
        m_checkAccountNumberTV = (TextView) content.findViewById(R.id.checkAccountNumberValue);

        // A check delivered before the view existed is drawn now.
        if (m_check != null) {
            initCheckUI(m_check);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Nulling the progress bar also tells setCheck that no views are bound.
        m_updatingPB = null;
        m_checkIV = null;
        m_accountTV = null;
        m_amountTV = null;
        m_dateTV = null;
        m_statusTV = null;
        m_statusMessageTV = null;
        m_idTV = null;
        m_checkRoutingNumberTV = null;
        m_checkAccountNumberTV = null;
    }

    @Override
    public void onDestroyGuarded() {
        super.onDestroyGuarded();
        m_image = null;
    }

    private void initCheckImage() {
        // Without an image the view is collapsed (GONE) rather than left blank.
        if (m_image != null) {
            m_checkIV.setImageBitmap(m_image);
            m_checkIV.setVisibility(View.VISIBLE);
        } else {
            m_checkIV.setImageBitmap(null);
            m_checkIV.setVisibility(View.GONE);
        }
    }

    private void initCheckUI(DdCheck check) {
        // The progress bar shows while the check is marked dirty.
        m_updatingPB.setVisibility(check.getDirty() ? View.VISIBLE : View.GONE);
        m_accountTV.setText(check.getParent().getDisplayName());
        m_amountTV.setText(check.getFormattedText(m_positiveFgColor, m_secondaryFgColor));
        m_dateTV.setText(check.getFormattedDate());
        m_statusTV.setText(check.getColoredStatus(m_negativeFgColor, m_secondaryFgColor));

        CharSequence errorMessage = check.getStatusMessage();
        // The status message row appears only when the check has a message.
        if (errorMessage == null) {
            m_statusMessageTV.setVisibility(View.GONE);
        } else {
            m_statusMessageTV.setVisibility(View.VISIBLE);
            m_statusMessageTV.setText(errorMessage);
        }
        // The request id shown is the check's raw timestamp as a decimal number.
        m_idTV.setText(Long.toString(check.getRawTimestamp()));
        m_checkRoutingNumberTV.setText(check.getRoutingNumber());
        m_checkAccountNumberTV.setText(check.getAccountNumber());

        initCheckImage();
    }

    public void setCheck(DdCheck check, Bitmap checkImage) {
        m_check = check;
        m_image = checkImage;
        // m_updatingPB doubles as the views-exist marker: it is set in onViewCreatedGuarded and
        // cleared in onDestroyView.
        if (m_updatingPB != null) {
            initCheckUI(m_check);
        }
    }

    public void setCheck(DdCheck check, ImageFragment.CheckImage image) {
        // A null CheckImage is passed on as a null bitmap, which hides the image view.
        setCheck(check, image != null ? image.getBitmap() : null);
    }

    protected int getCheckImageViewId() {
        return R.id.checkImageView;
    }

    protected int getContentViewStubId() {
        return R.id.contentViewStub;
    }

    protected int getProgressBarId() {
        return R.id.updatingProgressBar;
    }

    protected int getTitleTextResId() {
        return R.string.IBKEY_DEPOSITCHECK_DETAILS_TITLE;
    }
}

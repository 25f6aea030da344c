/*
 * Shows the failure screen for a deposited check: a title, a message, an error icon, an optional
 * check image and a list of reason strings. createFragment puts the reasons into the arguments
 * bundle, and onCreateViewGuarded reads them back and hands them to ReasonAdapter for the
 * RecyclerView. setCheckImage can be called before or after the view exists. The bitmap is kept in
 * m_image and is applied either right away or when the view is built, through initCheckUI. The
 * done button hands control back to the activity's back handling.
 */
package atws.activity.ibkey.depositcheck;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import atws.activity.ibkey.IbKeyAlertFragment;
import atws.activity.ibkey.IbKeyBaseFragment;
import atws.app.R;

public class IbKeyCheckFailedFragment extends IbKeyBaseFragment {
    /**
     * Key under which the reason strings are stored in the fragment's arguments bundle.
     */
    private static final String REASONS = "IbKeyCheckFailedFragment.reasons";

    private Bitmap m_image;
    private ImageView m_resultIV;
    private ImageView m_checkIV;

    /**
     * The reasons travel in the arguments bundle, which the framework keeps when it re-creates the
     * fragment. onCreateViewGuarded depends on this factory having set them.
     */
    public static IbKeyCheckFailedFragment createFragment(String[] reasons) {
        IbKeyCheckFailedFragment fragment = new IbKeyCheckFailedFragment();
        Bundle arguments = new Bundle();
        arguments.putStringArray(REASONS, reasons);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    protected View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.ibkey_check_failed_fragment, container, false);
        ((TextView) root.findViewById(R.id.titleTextView)).setText(R.string.IBKEY_DEPOSITCHECK_FAILED_TITLE);
        ((TextView) root.findViewById(R.id.messageTextView)).setText(R.string.IBKEY_DEPOSITCHECK_FAILED_MESSAGE);

        m_resultIV = (ImageView) root.findViewById(R.id.resultImageView);
        m_resultIV.setImageResource(IbKeyAlertFragment.errorImage());

        m_checkIV = (ImageView) root.findViewById(R.id.checkImageView);
        // Both image views must be assigned before this call, because initCheckUI shows or hides
        // them according to m_image.
        initCheckUI();

        RecyclerView reasonRV = (RecyclerView) root.findViewById(R.id.reasonRecyclerView);
        // Expects a non-null array put there by createFragment, since ReasonAdapter reads its
        // length and indexes it directly.
        String[] reasons = getArguments().getStringArray(REASONS);
        reasonRV.setAdapter(new ReasonAdapter(getContext(), reasons));

        View doneBtn = root.findViewById(R.id.doneButton);
        doneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving this screen works the same as a back press, so the activity decides
                // where the user goes next.
                getActivity().onBackPressed();
            }
        });

        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Views are dropped with the view hierarchy, but m_image is kept, so a rebuilt view shows
        // the same check image again.
        m_resultIV = null;
        m_checkIV = null;
    }

    @Override
    protected void onDestroyGuarded() {
        super.onDestroyGuarded();
        // The bitmap lives until the fragment itself is destroyed, not just its view.
        m_image = null;
    }

    /**
     * The error icon is shown only together with the check image; when there is no image, both are
     * hidden (GONE) and the bitmap reference is cleared from the view.
     */
    private void initCheckUI() {
        if (m_image != null) {
            m_resultIV.setVisibility(View.VISIBLE);
            m_checkIV.setImageBitmap(m_image);
            m_checkIV.setVisibility(View.VISIBLE);
        } else {
            m_resultIV.setVisibility(View.GONE);
            m_checkIV.setImageBitmap(null);
            m_checkIV.setVisibility(View.GONE);
        }
    }

    /**
     * m_checkIV is non-null only while the view exists. Before that, the image is only stored, and
     * onCreateViewGuarded applies it later.
     */
    public void setCheckImage(Bitmap image) {
        m_image = image;
        if (m_checkIV != null) {
            initCheckUI();
        }
    }

    /**
     * Builds one platform simple_list_item_1 row per reason string, in array order.
     */
    private static class ReasonAdapter extends RecyclerView.Adapter<ReasonAdapter.ReasonViewHolder> {

        private final LayoutInflater inflater;
        private final String[] reasons;

        ReasonAdapter(Context context, String[] reasons) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.reasons = reasons;
        }

        @Override
        public ReasonViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View item = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
            return new ReasonViewHolder(item);
        }

        @Override
        public void onBindViewHolder(ReasonViewHolder item, int position) {
            // position runs from 0 to reasons.length - 1, as set by getItemCount.
            item.text.setText(reasons[position]);
        }

        @Override
        public int getItemCount() {
            return reasons.length;
        }

        static class ReasonViewHolder extends RecyclerView.ViewHolder {
            public final TextView text;

            ReasonViewHolder(View itemView) {
                super(itemView);
                text = (TextView) itemView.findViewById(android.R.id.text1);
            }
        }
    }
}

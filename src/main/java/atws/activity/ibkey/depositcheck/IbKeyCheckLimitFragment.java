/*
 * Bottom sheet that shows HTML content text. The raw HTML string is the source of truth: it is
 * saved in instance state and restored in onCreate. The styled Spanned form is parsed lazily and
 * cached, and it is reset whenever the raw text changes. setContent may be called before the view
 * exists, in which case onCreateView shows the text when it inflates.
 */
package atws.activity.ibkey.depositcheck;

import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import atws.app.R;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class IbKeyCheckLimitFragment extends BottomSheetDialogFragment {
    private static final String CONTENT = "IbKeyCheckLimitFragment.content";

    private TextView m_contentTV;
    private String m_contentTextRaw;
    private Spanned m_contentTextStyled;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Only the raw string is restored; the styled text is rebuilt on first use in
            // onCreateView.
            setContentTextRaw(savedInstanceState.getString(CONTENT));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.ibkey_check_limit_dialog, container, false);
        m_contentTV = (TextView) root.findViewById(R.id.contentTextView);
        m_contentTV.setText(getContentTextStyled());
        return root;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The raw HTML is saved rather than the Spanned, so the styling is parsed again after
        // restore.
        outState.putString(CONTENT, m_contentTextRaw);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        m_contentTV = null;
    }

    /**
     * Parses at most once per raw value and returns null when no content has been set, which
     * leaves the TextView empty.
     */
    private CharSequence getContentTextStyled() {
        if (m_contentTextStyled == null && m_contentTextRaw != null) {
            m_contentTextStyled = Html.fromHtml(m_contentTextRaw);
        }
        return m_contentTextStyled;
    }

    /**
     * Clearing the cache makes the next getContentTextStyled call parse the new text instead of
     * returning the old one.
     */
    private void setContentTextRaw(String text) {
        m_contentTextRaw = text;
        m_contentTextStyled = null; // reset
    }

    public void setContent(String text) {
        setContentTextRaw(text);
        // Updates the screen only while the view exists; otherwise onCreateView picks up the new
        // text.
        if (m_contentTV != null) {
            m_contentTV.setText(getContentTextStyled());
        }
    }
}

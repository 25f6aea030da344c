/*
 * Holds the compressed front and back check images as byte arrays and decodes them on demand into
 * bitmaps sized to the full or half screen width. Each decoded bitmap is cached until its side's
 * bytes change or the cache is cleared. Screen width is read in onAttach, and when it differs from
 * the stored value the decoded bitmaps are dropped, so they are decoded again at the new width.
 * The compressed bytes are kept until onDestroy.
 */
package atws.activity.ibkey.depositcheck;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;

import androidx.fragment.app.Fragment;

import atws.shared.util.ViewUtils;

public class ImageFragment extends Fragment {
    private byte[] m_frontCompressed;
    private byte[] m_backCompressed;
    private Bitmap m_frontDecodedFullScreen;
    private Bitmap m_backDecodedFullScreen;
    private Bitmap m_frontDecodedHalfScreen;
    private Bitmap m_backDecodedHalfScreen;
    /**
     * -1 means not attached. getBitmap returns null for widths of 0 or less, so the bitmap getters
     * return null while the fragment is detached.
     */
    private int m_screenWidth = -1;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Resources resources = context.getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        // On the first attach, a width of 1080 differs from -1, so the caches are cleared (nothing
        // is cached yet) and 1080 is stored.
        if (displayMetrics.widthPixels != m_screenWidth) {
            clearBitmaps();
            m_screenWidth = displayMetrics.widthPixels;
        }
    }

    @Override
    public void onDestroy() {
        m_frontCompressed = null;
        m_backCompressed = null;
        clearBitmaps();
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        // Because the width is reset here, the next onAttach always sees a different width and
        // clears the decoded bitmaps.
        m_screenWidth = -1;
        super.onDetach();
    }

    private void clearBitmaps() {
        m_frontDecodedFullScreen = null;
        m_backDecodedFullScreen = null;
        m_frontDecodedHalfScreen = null;
        m_backDecodedHalfScreen = null;
    }

    /**
     * Returns the cached bitmap if there is one, and decodes only when it is missing and bytes
     * exist. For a width of 0 or less it returns null, so the caller's cache field is set to null
     * too. For example, m_screenWidth -1 gives a half width of -1 / 2 = 0 in integer division, so
     * the half-screen getters return null.
     */
    private Bitmap getBitmap(byte[] compressed, Bitmap stored, int width) {
        if (width > 0) {
            if (stored == null && compressed != null) {
                stored = ViewUtils.decodeBitmap(compressed, width, 0);
            }
            return stored;
        }
        return null;
    }

    public byte[] getFrontCompressed() {
        return m_frontCompressed;
    }

    public byte[] getBackCompressed() {
        return m_backCompressed;
    }

    public Bitmap getFrontFullScreen() {
        // Writing the result back to the field is what caches a freshly decoded bitmap.
        m_frontDecodedFullScreen = getBitmap(m_frontCompressed, m_frontDecodedFullScreen, m_screenWidth);
        return m_frontDecodedFullScreen;
    }

    public Bitmap getBackFullScreen() {
        m_backDecodedFullScreen = getBitmap(m_backCompressed, m_backDecodedFullScreen, m_screenWidth);
        return m_backDecodedFullScreen;
    }

    public Bitmap getFrontHalfScreen() {
        // Half-screen width uses integer division, so a width of 1081 decodes at 540.
        m_frontDecodedHalfScreen = getBitmap(m_frontCompressed, m_frontDecodedHalfScreen, m_screenWidth / 2);
        return m_frontDecodedHalfScreen;
    }

    public Bitmap getBackHalfScreen() {
        m_backDecodedHalfScreen = getBitmap(m_backCompressed, m_backDecodedHalfScreen, m_screenWidth / 2);
        return m_backDecodedHalfScreen;
    }

    /**
     * New bytes invalidate both decoded sizes for this side; the next getter call decodes them
     * again.
     */
    public void setCheckFront(byte[] compressed) {
        m_frontCompressed = compressed;
        m_frontDecodedFullScreen = null;
        m_frontDecodedHalfScreen = null;
    }

    public void setCheckBack(byte[] compressed) {
        m_backCompressed = compressed;
        m_backDecodedFullScreen = null;
        m_backDecodedHalfScreen = null;
    }
}

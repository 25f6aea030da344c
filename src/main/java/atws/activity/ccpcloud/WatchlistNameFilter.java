/*
 * Input filter that rejects an edit of a watchlist name when the encoded form of the resulting
 * text would exceed 160 characters, and shows a short toast when it does.
 */
package atws.activity.ccpcloud;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.widget.Toast;

import utils.CryptoUtils;

import atws.app.R;
import atws.shared.resources.ResourceStrings;

public class WatchlistNameFilter implements InputFilter {

    // Max length of the encoded name
    private static final int SIZE_LIMIT = 160;
    private Context context;

    public WatchlistNameFilter(Context context) {
        this.context = context;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

        StringBuilder stringBuilder = new StringBuilder();
        // Rebuilds the text the field would hold after the edit: the part before the change, the
        // inserted source, then the part after it.
        stringBuilder.append(dest.subSequence(0, dstart));
        stringBuilder.append(source);
        stringBuilder.append(dest.subSequence(dend, dest.length()));

        String sign = CryptoUtils.encode(stringBuilder.toString());

        if (sign.length() > SIZE_LIMIT) {
            Toast.makeText(context, ResourceStrings.getString(R.string.WATCHLIST_NAME_TOO_LONG), Toast.LENGTH_SHORT).show();
            // Returning an empty string drops the edit; returning null accepts the input
            // unchanged.
            return "";
        }
        return null;
    }
}

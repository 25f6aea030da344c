package atws.activity.ibkey.debitcard;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import androidx.fragment.app.Fragment;

import atws.ibkey.model.debitcard.PreAuthCard;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the pictures of the cards (a plain plate with the card's number, grey while disabled) so
 * the card list and the card screen draw each one once. It has no view and is retained.
 */
public class BitmapFragment extends Fragment {
    private static final int ENABLED_COLOR = 0xFF1565C0;
    private static final int DISABLED_COLOR = 0xFF9E9E9E;

    private final Map<String, Bitmap> m_bitmaps = new HashMap<>();

    /** The card's picture, width pixels wide. */
    public Bitmap getCardBitmap(PreAuthCard card, int width) {
        String key = card.getPrn() + (card.isDisabled() ? ":off:" : ":on:") + width;
        Bitmap bitmap = m_bitmaps.get(key);
        if (bitmap == null) {
            bitmap = drawCard(card, Math.max(width, 1));
            m_bitmaps.put(key, bitmap);
        }
        return bitmap;
    }

    private static Bitmap drawCard(PreAuthCard card, int width) {
        int height = Math.max(width * 63 / 100, 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(card.isDisabled() ? DISABLED_COLOR : ENABLED_COLOR);
        float radius = width / 20f;
        canvas.drawRoundRect(new RectF(0, 0, width, height), radius, radius, paint);
        paint.setColor(0xFFFFFFFF);
        paint.setTextSize(height / 8f);
        canvas.drawText(String.valueOf(card.getDisplayPrn()), width / 12f, height * 0.75f, paint);
        return bitmap;
    }

    @Override
    public void onDestroy() {
        m_bitmaps.clear();
        super.onDestroy();
    }
}

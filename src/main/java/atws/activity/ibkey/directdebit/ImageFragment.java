/*
 * Keeps up to eight CheckImage entries keyed by request id, and evicts the least recently used one
 * when a new id would exceed that limit. Two maps share a running counter. m_idMap finds an image
 * by id. m_numberMap, whose keys stay sorted, maps each image's last-use number back to its id, so
 * its first entry is the oldest. Both lookup and insertion give the touched image a new, higher
 * number.
 */
package atws.activity.ibkey.directdebit;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.LongSparseArray;
import android.util.SparseLongArray;

import androidx.fragment.app.Fragment;

public class ImageFragment extends Fragment {

    private final int m_capacity = 8;

    /**
     * Starts at the lowest int so that numbers grow upward from there.
     */
    private int m_number = Integer.MIN_VALUE;
    LongSparseArray<CheckImage> m_idMap = new LongSparseArray<>(m_capacity);
    SparseLongArray m_numberMap = new SparseLongArray(m_capacity);

    @Override
    public void onDestroy() {
        m_idMap.clear();
        m_numberMap.clear();
        super.onDestroy();
    }

    public CheckImage getCheckImages(long requestId) {
        CheckImage checkImage = m_idMap.get(requestId);
        if (checkImage != null) {
            m_numberMap.delete(checkImage.number);
            // A hit removes the old number and appends a new highest one, so appending keeps the
            // keys in order.
            checkImage.number = m_number++;
            m_numberMap.append(checkImage.number, requestId);
        }
        return checkImage;
    }

    public void addCheckImages(CheckImage checkImage, long requestId) {
        // The number is assigned before the lookup. Replacing an existing id drops its old number
        // and never evicts.
        checkImage.number = m_number++;

        CheckImage oldCheckImage = m_idMap.get(requestId);
        if (oldCheckImage != null) {
            m_numberMap.delete(oldCheckImage.number);
        } else {
            // Evict the least recently used entry.
            if (m_numberMap.size() >= m_capacity) {
                long id = m_numberMap.valueAt(0);
                m_numberMap.removeAt(0);
                m_idMap.delete(id);
            }
        }

        m_numberMap.append(checkImage.number, requestId);
        m_idMap.put(requestId, checkImage);
    }

    public static class CheckImage implements Parcelable {

        private final byte[] imageBytes;
        private final byte[] thumbnailBytes;
        private int number;

        public CheckImage(byte[] imageBytes, byte[] thumbnailBytes) {
            this.imageBytes = imageBytes;
            this.thumbnailBytes = thumbnailBytes;
        }

        private CheckImage(Parcel in) {
            imageBytes = in.createByteArray();
            thumbnailBytes = in.createByteArray();
        }

        public Bitmap getBitmap() {
            return decodeBytes(imageBytes);
        }

        private Bitmap decodeBytes(byte[] imageBytes) {
            // Null bytes give a null bitmap, and bytes that BitmapFactory cannot decode also give
            // null.
            return imageBytes != null ? BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length) : null;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The order must match the Parcel constructor, which reads the image bytes first and
            // the thumbnail second.
            dest.writeByteArray(imageBytes);
            dest.writeByteArray(thumbnailBytes);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<CheckImage> CREATOR = new Creator<CheckImage>() {
            @Override public CheckImage createFromParcel(Parcel in) { return new CheckImage(in); }

            @Override public CheckImage[] newArray(int size) { return new CheckImage[size]; }
        };
    }
}

/*
 * A second-factor request whose result always reports type BINGO, whatever type is passed in,
 * together with the message, the bitmap loaded from the image URL and the URL itself.
 */
package atws.bingo.image;

import AlvoVik.SecondFactorType;

import android.graphics.Bitmap;

import com.ib.ibkey.model.ModelProvider;
import com.ib.ibkey.model.SecondFactorRequest;

public class BingoImageRequest extends SecondFactorRequest {

	public BingoImageRequest(ModelProvider modelProvider, String sessionToken) {
		super(modelProvider, sessionToken);
	}

	@Override
	protected Result createResult(SecondFactorType secondFactorType, String message, String imageUrl) {
		Bitmap imageBitmap = loadBitmap(imageUrl);
		return new Result(SecondFactorType.BINGO, message, imageBitmap, imageUrl);
	}
}

/*
 * Takes the ALLOWED_FEATURES field from a feature update message, passes it to parseFeatures
 * through Control, then logs it.
 */
package app.control;

import utils.AppLog;

import messages.FeatureUpdateMessage;
import messages.fields.FieldKeys;

public class AllowedFeaturesHandler {

	public static void applyFeaturesUpdate(FeatureUpdateMessage featureUpdateMessage) {

		String features = FieldKeys.ALLOWED_FEATURES.get(featureUpdateMessage.getBody());

		Control.getInstance().getReadOnlyState().parseFeatures(features);
		AppLog.log("AllowedFeatures" + "Updated:" + features, true);
	}

}

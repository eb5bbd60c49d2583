package net.alrofen.microphone_amplifier;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.Display;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;

import java.util.HashSet;

/**
 * Builds banner ad requests and picks an ad size from the screen width.
 */
public class AdHelper {
	private static final HashSet<String> testDeviceIds = new HashSet<String>();
	static {
		testDeviceIds.add("TEST_DEVICE_ID_PLACEHOLDER");
	}
	private static final HashSet<String> keywords = new HashSet<String>();

	/**
	 * Every entry of testDeviceIds and keywords is passed to the builder; keywords is never filled
	 * here.
	 */
	public static AdRequest buildAdRequest() {
		AdRequest.Builder builder = new AdRequest.Builder();
		for (String id : testDeviceIds) {
			builder.addTestDevice(id);
		}
		for (String kw : keywords) {
			builder.addKeyword(kw);
		}
		return builder.build();
	}

	public static AdSize getAdSize(Activity activity) {
		// Determine the screen width (less decorations) to use for the ad
		// width.
		try {
			Display display = activity.getWindowManager().getDefaultDisplay();
			DisplayMetrics outMetrics = new DisplayMetrics();
			display.getMetrics(outMetrics);
			float widthPixels = outMetrics.widthPixels;
			float density = outMetrics.density;
			// Width in dp. Example: 1080 px at density 2.75 gives 392.
			int adWidth = (int) (widthPixels / density);

			// Get the ad size for this width and return it for setting on the ad view.
			return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth);
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure while measuring falls back to a fixed size constant.
			return AdSize.BANNER;
		}
	}

}

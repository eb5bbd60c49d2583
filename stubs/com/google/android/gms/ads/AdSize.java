// Stand-in for Google Mobile Ads' AdSize, which no registry here serves; AdView says why.
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {
	public static final AdSize BANNER = new AdSize();

	public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
		return BANNER;
	}
}

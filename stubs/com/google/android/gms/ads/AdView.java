// Stand-in for Google Mobile Ads' AdView, which no registry here serves: a View that is gone, as
// it shows no ad. loadAd reaches no ad server and tells its listener that the ad failed to load.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
	private AdListener listener;

	public AdView(Context context) {
		super(context);
		setVisibility(GONE);
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void setAdSize(AdSize size) {
	}

	public void setAdUnitId(String id) {
	}

	public void loadAd(AdRequest request) {
		if (listener != null) {
			// 2 is the network error code: no ad server is reached.
			listener.onAdFailedToLoad(2);
		}
	}
}

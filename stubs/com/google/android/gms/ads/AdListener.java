// Stand-in for Google Mobile Ads' AdListener, which no registry here serves; AdView says why.
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdLoaded() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}
}

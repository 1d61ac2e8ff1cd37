// Stand-in for the Google Mobile Ads SDK (ad service; README).
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
}

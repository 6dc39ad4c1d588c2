// Stand-in for the ads SDK (play-services-ads), which is not served: an ad with no content.
package com.google.android.gms.ads.nativead;

/**
 * Holds nothing, unlike the SDK's ad with headline and images.
 */
public class NativeAd {
}

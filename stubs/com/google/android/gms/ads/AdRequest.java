// Stand-in for Google Mobile Ads' AdRequest (the SDK is not served here): a request carries nothing.
package com.google.android.gms.ads;

public class AdRequest {
}

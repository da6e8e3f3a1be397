// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads), which is not served: the status of one
// mediation adapter. No adapters exist here, so no instance is ever made.
package com.google.android.gms.ads.initialization;

public interface AdapterStatus {
}

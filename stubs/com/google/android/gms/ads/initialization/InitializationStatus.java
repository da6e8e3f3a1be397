// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads), which is not served: what initialisation
// reports, one entry per mediation adapter.
package com.google.android.gms.ads.initialization;

import java.util.Map;

public interface InitializationStatus {
    Map<String, AdapterStatus> getAdapterStatusMap();
}

// Stand-in for com.google.firebase.dynamiclinks.ShortDynamicLink (Dynamic Links, not served here): the short
// form of a long dynamic link.
package com.google.firebase.dynamiclinks;

import android.net.Uri;

public interface ShortDynamicLink {
    Uri getShortLink();
}

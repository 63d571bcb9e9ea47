// Stand-in for the maps clustering utility's cluster item: a position (a), a title (b) and a snippet (c).
package com.google.maps.android.a;

import com.google.android.gms.maps.model.LatLng;

public interface b_2 {
    LatLng a();

    String b();

    String c();
}

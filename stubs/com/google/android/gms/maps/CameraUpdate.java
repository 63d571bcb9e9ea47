// Stand-in for Google Maps' CameraUpdate: turns a map's camera into the next one.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public abstract class CameraUpdate {
    abstract CameraPosition apply(GoogleMap map);
}

// Stand-in for Google Maps' UiSettings: three on/off switches of the map's controls, kept in enabled[0..2].
package com.google.android.gms.maps;

public final class UiSettings {
    public final boolean[] enabled = {true, true, true};

    public void a(boolean on) {
        enabled[0] = on;
    }

    public void b(boolean on) {
        enabled[1] = on;
    }

    public void c(boolean on) {
        enabled[2] = on;
    }
}

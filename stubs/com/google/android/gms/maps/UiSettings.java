// Stand-in for Google Maps' UiSettings: zoom controls draw nothing here.
package com.google.android.gms.maps;

public final class UiSettings {

    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }
}

// Stand-in for Google Maps' Polyline: a line on a map; remove() takes it off that map.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public final class Polyline {

    private final Collection<Polyline> map;
    private final List<LatLng> points;

    public Polyline(Collection<Polyline> map, List<LatLng> points) {
        this.map = map;
        this.points = Collections.unmodifiableList(new ArrayList<>(points));
    }

    public void remove() {
        map.remove(this);
    }

    public List<LatLng> getPoints() {
        return points;
    }
}

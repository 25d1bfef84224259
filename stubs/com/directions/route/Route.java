// Stand-in for the directions library's Route: the points of one route, in order.
package com.directions.route;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Route {

    private final List<LatLng> points;

    public Route(List<LatLng> points) {
        this.points = Collections.unmodifiableList(new ArrayList<>(points));
    }

    public List<LatLng> getPoints() {
        return points;
    }
}

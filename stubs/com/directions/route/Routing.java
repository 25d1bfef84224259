// Stand-in for the directions library's Routing: with no road data here, the one route found
// is the straight line through the waypoints in order; the result is posted on the main looper.
package com.directions.route;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Routing extends AbstractRouting {

    private final RoutingListener listener;
    private final List<LatLng> waypoints;

    private Routing(Builder builder) {
        this.listener = builder.listener;
        this.waypoints = builder.waypoints;
    }

    @Override
    public void execute() {
        if (listener == null) {
            return;
        }
        listener.onRoutingStart();
        Handler handler = new Handler(Looper.getMainLooper());
        if (waypoints.size() < 2) {
            handler.post(() -> listener.onRoutingFailure(new RouteException("At least two waypoints are needed")));
        } else if (waypoints.contains(null)) {
            handler.post(() -> listener.onRoutingFailure(new RouteException("A waypoint is missing")));
        } else {
            ArrayList<Route> routes = new ArrayList<>();
            routes.add(new Route(waypoints));
            handler.post(() -> listener.onRoutingSuccess(routes, 0));
        }
    }

    // Travel mode, key and alternatives do not change the straight-line route, so they are not kept.
    public static class Builder {

        private RoutingListener listener;
        private List<LatLng> waypoints = Collections.emptyList();

        public Builder travelMode(TravelMode travelMode) {
            return this;
        }

        public Builder withListener(RoutingListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder key(String key) {
            return this;
        }

        public Builder alternativeRoutes(boolean alternativeRoutes) {
            return this;
        }

        public Builder waypoints(LatLng... points) {
            waypoints = points == null ? Collections.<LatLng>emptyList() : new ArrayList<>(Arrays.asList(points));
            return this;
        }

        public Routing build() {
            return new Routing(this);
        }
    }
}

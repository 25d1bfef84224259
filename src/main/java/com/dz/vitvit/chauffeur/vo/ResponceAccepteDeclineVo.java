/*
 * Mutable bean read back after each course step. One class serves every step, so fields a given
 * answer lacks stay null. It holds up to three coordinate pairs and the passenger id, all as
 * Strings.
 */
package com.dz.vitvit.chauffeur.vo;

/**
 * Answer of the course steps: accept, decline, cancel, start, finish and rating. Property names are
 * the JSON keys.
 */
public class ResponceAccepteDeclineVo {
    private String status;
    /**
     * Unprefixed pair next to the dep_ and arr_ pairs; each pair is its own two Strings and must
     * be parsed before use, and a step that sends only one pair leaves the others null.
     */
    private String lat;
    private String lng;
    private String id_passager;
    private String dep_lat;
    private String dep_lng;
    private String arr_lat;
    private String arr_lng;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getLat() {
        return lat;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }

    public String getLng() {
        return lng;
    }

    public void setLng(String lng) {
        this.lng = lng;
    }

    public String getId_passager() {
        return id_passager;
    }

    public void setId_passager(String id_passager) {
        this.id_passager = id_passager;
    }

    public String getDep_lat() {
        return dep_lat;
    }

    public void setDep_lat(String dep_lat) {
        this.dep_lat = dep_lat;
    }

    public String getDep_lng() {
        return dep_lng;
    }

    public void setDep_lng(String dep_lng) {
        this.dep_lng = dep_lng;
    }

    public String getArr_lat() {
        return arr_lat;
    }

    public void setArr_lat(String arr_lat) {
        this.arr_lat = arr_lat;
    }

    public String getArr_lng() {
        return arr_lng;
    }

    public void setArr_lng(String arr_lng) {
        this.arr_lng = arr_lng;
    }
}

package com.dz.vitvit.chauffeur.vo;

/**
 * The driver and course of an accept, decline or cancel request. Property names are the JSON keys.
 */
public class AccepteDeclineCourseVo {
    private String id_chauffeur;
    private String id_course;

    public String getId_chauffeur() {
        return id_chauffeur;
    }

    public void setId_chauffeur(String id_chauffeur) {
        this.id_chauffeur = id_chauffeur;
    }

    public String getId_course() {
        return id_course;
    }

    public void setId_course(String id_course) {
        this.id_course = id_course;
    }
}

/*
 * Mutable bean that joins the account's state and the course in progress in one flat object.
 * Nothing marks which group was filled, so course fields are null in an answer that carries none,
 * and a reader must check them before use. Every value, coordinates included, is a String.
 */
package com.dz.vitvit.chauffeur.vo;

/**
 * Answer of verif_etat_chauffeur: account status, availability and the course in progress. Property
 * names are the JSON keys.
 */
public class EtatAccountVo {
    private String status;
    /**
     * Availability as text; in the tests the server keeps it as "1" for available and "0" for not,
     * so a reader compares strings rather than booleans.
     */
    private String disponible;
    /**
     * Second state field next to status; the two are separate values and neither is derived from
     * the other here.
     */
    private String etat;
    private String id_course;
    private String montant;
    private String nom_passager;
    private String evaluation;
    private String tel;
    private String depart_longue;
    private String depart_short;
    private String arrivee_longue;
    private String arrivee_short;
    /**
     * Departure coordinates as text, which need parsing before they can place a map point:
     * Double.parseDouble("36.7856") gives 36.7856, while a null or malformed value throws.
     */
    private String dep_lat;
    private String dep_lng;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getDisponible() {
        return disponible;
    }

    public void setDisponible(String disponible) {
        this.disponible = disponible;
    }

    public String getEtat() {
        return etat;
    }

    public void setEtat(String etat) {
        this.etat = etat;
    }

    public String getId_course() {
        return id_course;
    }

    public void setId_course(String id_course) {
        this.id_course = id_course;
    }

    public String getMontant() {
        return montant;
    }

    public void setMontant(String montant) {
        this.montant = montant;
    }

    public String getNom_passager() {
        return nom_passager;
    }

    public void setNom_passager(String nom_passager) {
        this.nom_passager = nom_passager;
    }

    public String getEvaluation() {
        return evaluation;
    }

    public void setEvaluation(String evaluation) {
        this.evaluation = evaluation;
    }

    public String getTel() {
        return tel;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    public String getDepart_longue() {
        return depart_longue;
    }

    public void setDepart_longue(String depart_longue) {
        this.depart_longue = depart_longue;
    }

    public String getDepart_short() {
        return depart_short;
    }

    public void setDepart_short(String depart_short) {
        this.depart_short = depart_short;
    }

    public String getArrivee_longue() {
        return arrivee_longue;
    }

    public void setArrivee_longue(String arrivee_longue) {
        this.arrivee_longue = arrivee_longue;
    }

    public String getArrivee_short() {
        return arrivee_short;
    }

    public void setArrivee_short(String arrivee_short) {
        this.arrivee_short = arrivee_short;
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
}

/*
 * Mutable bean for one course as the server describes it, from passenger and price to both
 * addresses and both ids. All values are Strings, so numbers such as the amount or the rating
 * arrive and leave as text, and unset fields are null.
 */
package com.dz.vitvit.chauffeur.vo;

/**
 * A course offered to the driver (chercher_course), or the course in progress. Property names are
 * the JSON keys.
 */
public class CourseConcerneVo {
    private String status;
    private String tel;
    /**
     * Amount as text; any currency suffix or arithmetic is added by whoever reads it, because
     * nothing here converts it.
     */
    private String montant;
    /**
     * Departure and arrival each come in two forms, a long one and a short one; the four fields
     * are set independently, so one form may be present without the other.
     */
    private String depart_longue;
    private String depart_short;
    private String arrivee_longue;
    private String arrivee_short;
    private String nom_passager;
    private String evaluation;
    private String temp;
    /**
     * Both ids are Strings, so compare them with equals; == on two equal ids read from different
     * answers can be false.
     */
    private String id_passager;
    private String id_course;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getTel() {
        return tel;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    public String getMontant() {
        return montant;
    }

    public void setMontant(String montant) {
        this.montant = montant;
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

    public String getTemp() {
        return temp;
    }

    public void setTemp(String temp) {
        this.temp = temp;
    }

    public String getId_passager() {
        return id_passager;
    }

    public void setId_passager(String id_passager) {
        this.id_passager = id_passager;
    }

    public String getId_course() {
        return id_course;
    }

    public void setId_course(String id_course) {
        this.id_course = id_course;
    }
}

/*
 * One ride in the list: client, date, amount, both long addresses and state, all as Strings, null
 * until set, with no parsing or checks.
 */
package com.dz.vitvit.chauffeur.vo;

/**
 * One ride of the list shown by CoursesActivity. Property names are the JSON keys.
 */
public class CourseVo {
    private String client;
    /**
     * Date kept as text, so ordering the list by date needs parsing; string order only matches
     * time order when the format puts the most significant part first.
     */
    private String date;
    private String montant;
    private String depart_longue;
    private String arrivee_longue;
    private String etat;

    public String getClient() {
        return client;
    }

    public void setClient(String client) {
        this.client = client;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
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

    public String getArrivee_longue() {
        return arrivee_longue;
    }

    public void setArrivee_longue(String arrivee_longue) {
        this.arrivee_longue = arrivee_longue;
    }

    public String getEtat() {
        return etat;
    }

    public void setEtat(String etat) {
        this.etat = etat;
    }
}

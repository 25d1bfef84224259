/*
 * Mutable bean that carries a driver's profile and vehicle in both directions. Every field is a
 * String, dates and years included, so this class does no parsing, formatting or validation, and
 * each value reaches the JSON exactly as a setter left it. Fields that no setter touched stay
 * null.
 */
package com.dz.vitvit.chauffeur.vo;

/**
 * Driver profile and vehicle, as sent to submit_new_chauffeur and edit_profile_chauffeur and read
 * from affiche_profile_chauffeur. Property names are the JSON keys.
 */
public class AccountVo {
    /**
     * Status of an answer read back from the server; no default is given, so an object built for
     * sending leaves it null unless a caller fills it.
     */
    private String status;
    private String id;
    private String tel;
    private String nom;
    private String prenom;
    /**
     * Birth date as plain text; its format is whatever the form or the server supplied, since no
     * date type or check is applied here.
     */
    private String date_naissance;
    private String n_permis;
    private String date_delivrance_permis;
    /**
     * Kept as text like the other year field v_annee, so comparing or sorting years needs an
     * explicit parse first.
     */
    private String anne_permis;
    /**
     * The v_ fields hold the vehicle, apart from the driver's own fields above; all six are
     * independent Strings with no link enforced between them.
     */
    private String v_marque;
    private String v_model;
    private String v_annee;
    private String v_couleur;
    private String v_matricule;
    private String v_type;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTel() {
        return tel;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    public String getNom() {
        return nom;
    }

    public void setNom(String nom) {
        this.nom = nom;
    }

    public String getPrenom() {
        return prenom;
    }

    public void setPrenom(String prenom) {
        this.prenom = prenom;
    }

    public String getDate_naissance() {
        return date_naissance;
    }

    public void setDate_naissance(String date_naissance) {
        this.date_naissance = date_naissance;
    }

    public String getN_permis() {
        return n_permis;
    }

    public void setN_permis(String n_permis) {
        this.n_permis = n_permis;
    }

    public String getDate_delivrance_permis() {
        return date_delivrance_permis;
    }

    public void setDate_delivrance_permis(String date_delivrance_permis) {
        this.date_delivrance_permis = date_delivrance_permis;
    }

    public String getAnne_permis() {
        return anne_permis;
    }

    public void setAnne_permis(String anne_permis) {
        this.anne_permis = anne_permis;
    }

    public String getV_marque() {
        return v_marque;
    }

    public void setV_marque(String v_marque) {
        this.v_marque = v_marque;
    }

    public String getV_model() {
        return v_model;
    }

    public void setV_model(String v_model) {
        this.v_model = v_model;
    }

    public String getV_annee() {
        return v_annee;
    }

    public void setV_annee(String v_annee) {
        this.v_annee = v_annee;
    }

    public String getV_couleur() {
        return v_couleur;
    }

    public void setV_couleur(String v_couleur) {
        this.v_couleur = v_couleur;
    }

    public String getV_matricule() {
        return v_matricule;
    }

    public void setV_matricule(String v_matricule) {
        this.v_matricule = v_matricule;
    }

    public String getV_type() {
        return v_type;
    }

    public void setV_type(String v_type) {
        this.v_type = v_type;
    }
}

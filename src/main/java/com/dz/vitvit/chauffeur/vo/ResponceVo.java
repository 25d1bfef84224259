/*
 * Mutable bean shared by several calls; each answer fills only the fields it has and leaves the
 * rest null, apart from type, which starts as an empty list.
 */
package com.dz.vitvit.chauffeur.vo;

import java.util.ArrayList;
import java.util.List;

/**
 * Generic server answer: site_if_chauffeur_exist, submit_new_chauffeur, update_disponibilite,
 * edit_profile_chauffeur. Property names are the JSON keys.
 */
public class ResponceVo {
    private String status;
    private String id;
    private String existe;
    /**
     * Starts as an empty ArrayList, so getType() returns an empty list, not null, until setType
     * replaces it; setType(null) brings null back.
     */
    private List<String> type = new ArrayList<>();
    private String nom;
    private String prenom;
    /**
     * Availability as text, next to the other String flag existe; neither is a boolean, so readers
     * compare strings.
     */
    private String dispo;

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

    public String getExiste() {
        return existe;
    }

    public void setExiste(String existe) {
        this.existe = existe;
    }

    public List<String> getType() {
        return type;
    }

    public void setType(List<String> type) {
        this.type = type;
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

    public String getDispo() {
        return dispo;
    }

    public void setDispo(String dispo) {
        this.dispo = dispo;
    }
}

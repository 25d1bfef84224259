/*
 * Plain holder for the saved session's values, one getter and setter per field, with no checks or
 * defaults: every String starts null and id starts at 0 until a setter runs.
 */
package com.dz.vitvit.chauffeur.bdd;

/**
 * The stored user session: one row of the utilisateur table.
 */
public class Utilisateur {
    /**
     * Numeric id of the row, kept apart from idUser, which is text; code that needs one from the
     * other has to convert it.
     */
    private int id;
    private String idUser;
    private String tel;
    private String nom;
    private String prenom;
    private String token;
    private String sexe;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getIdUser() {
        return idUser;
    }

    public void setIdUser(String idUser) {
        this.idUser = idUser;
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

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getSexe() {
        return sexe;
    }

    public void setSexe(String sexe) {
        this.sexe = sexe;
    }
}

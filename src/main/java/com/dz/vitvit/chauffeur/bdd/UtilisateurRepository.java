/*
 * SQLite helper keeping locally stored user records in one utilisateur table, with insert, update,
 * read-all and delete operations. The constructor opens the database at once, so onCreate or
 * onUpgrade run when the helper is built rather than on the first query. Each write method catches
 * any exception and reports it through its boolean result instead of throwing, and
 * findAllUtilisateur returns whatever rows were read before a failure. Moving to a newer database
 * version drops the table and recreates it, so stored rows are lost.
 */
package com.dz.vitvit.chauffeur.bdd;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.List;

public class UtilisateurRepository extends SQLiteOpenHelper {

    public UtilisateurRepository(Context context, String bdName, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, bdName, factory, version);
        // Forces creation or upgrade of the schema during construction.
        getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Column order matters: findAllUtilisateur reads by position, id at index 0, then id_user
        // at 1 through sexe at 6.
        String CREATE_UTILISATEUR_TABLE = "create table utilisateur (id integer PRIMARY KEY AUTOINCREMENT,"
                + "id_user text," + "tel text," + "nom text," + "prenom text," + "token text," + "sexe text)";

        db.execSQL(CREATE_UTILISATEUR_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("drop table if exists utilisateur");
        onCreate(db);
    }

    /**
     * Sets the token on every row whose id_user matches; the affected count is not checked, so no
     * matching row still yields true.
     */
    public boolean updateToken(String token, String userId) {
        boolean resp = true;
        try {
            SQLiteDatabase bd = getWritableDatabase();
            SQLiteStatement st = bd.compileStatement("UPDATE utilisateur SET token = ? WHERE id_user = ?");
            st.clearBindings();

            st.bindString(1, token);
            st.bindString(2, userId);
            st.executeUpdateDelete();
            bd.close();

        } catch (Exception ex) {
            resp = false;
            ex.getStackTrace();
        }
        return resp;
    }

    /**
     * Only nom and prenom change; the row is chosen by id_user turned into text.
     */
    public boolean update(Utilisateur utilisateur) {
        boolean resp = true;
        try {
            SQLiteDatabase bd = getWritableDatabase();
            SQLiteStatement st = bd.compileStatement("UPDATE utilisateur SET nom = ? , prenom = ? WHERE id_user = ?");
            st.clearBindings();

            st.bindString(1, utilisateur.getNom());
            st.bindString(2, utilisateur.getPrenom());
            st.bindString(3, utilisateur.getIdUser() + "");
            st.execute();
            bd.close();

        } catch (Exception ex) {
            resp = false;
            ex.getStackTrace();
        }
        return resp;
    }

    /**
     * Adds a new row on each call, and nothing here stops two rows sharing an id_user. bindString
     * throws on a null value, so any null field makes the insert fail and the method return false.
     */
    public boolean create(Utilisateur utilisateur) {

        boolean resp = true;
        SQLiteDatabase bd;
        SQLiteStatement st;
        try {

            bd = getWritableDatabase();

            String sql = "INSERT INTO utilisateur (id_user,tel,nom,prenom,sexe,token) VALUES (?,?,?,?,?,?)";

            st = bd.compileStatement(sql);
            st.clearBindings();

            st.bindString(1, utilisateur.getIdUser());
            st.bindString(2, utilisateur.getTel());
            st.bindString(3, utilisateur.getNom());
            st.bindString(4, utilisateur.getPrenom());
            st.bindString(5, utilisateur.getSexe());
            st.bindString(6, utilisateur.getToken());

            st.executeInsert();
            bd.close();

        } catch (Exception e) {
            resp = false;
            e.printStackTrace();
        }
        return resp;
    }

    /**
     * Callers in this document take the first returned entry as the session user; an empty list
     * means no user is stored.
     */
    public List<Utilisateur> findAllUtilisateur() {
        List<Utilisateur> vos = new ArrayList<>();
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            Cursor cursor = db.rawQuery("SELECT * FROM utilisateur", null);
            while (cursor.moveToNext()) {
                Utilisateur utilisateur = new Utilisateur();
                utilisateur.setIdUser(cursor.getString(1));
                utilisateur.setTel(cursor.getString(2));
                utilisateur.setNom(cursor.getString(3));
                utilisateur.setPrenom(cursor.getString(4));
                utilisateur.setToken(cursor.getString(5));
                utilisateur.setSexe(cursor.getString(6));
                vos.add(utilisateur);
            }
            cursor.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return vos;
    }

    /**
     * Matches on the local autoincrement id column, not on id_user.
     */
    public boolean delete(Utilisateur utilisateur) {
        boolean resp = true;
        try {
            SQLiteDatabase bd = getWritableDatabase();
            SQLiteStatement st = bd.compileStatement("DELETE FROM utilisateur WHERE id=?");
            st.clearBindings();
            st.bindDouble(1, utilisateur.getId());
            st.execute();
        } catch (Exception ex) {
            resp = false;
            ex.printStackTrace();
        }
        return resp;
    }

    /**
     * Removes every row, after which findAllUtilisateur returns an empty list.
     */
    public boolean deleteAll() {
        boolean resp = true;
        try {
            SQLiteDatabase bd = getWritableDatabase();
            SQLiteStatement st = bd.compileStatement("DELETE FROM utilisateur");
            st.clearBindings();
            st.execute();
        } catch (Exception ex) {
            resp = false;
            ex.printStackTrace();
        }
        return resp;
    }
}

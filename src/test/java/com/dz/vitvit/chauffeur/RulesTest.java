/*
 * Robolectric tests of helpers that need no server: UtilisateurRepository on the app's local
 * database, the attachment-extension check, and the mapping of Volley errors to messages and
 * toasts. Each test calls static code directly and compares the results with string resources.
 * This class has no TestHost rule, so no BackendServer runs for these tests.
 */
package com.dz.vitvit.chauffeur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.dz.vitvit.chauffeur.Commune.CommunConfigAndFonction;
import com.dz.vitvit.chauffeur.bdd.Utilisateur;
import com.dz.vitvit.chauffeur.bdd.UtilisateurRepository;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The rules the screens rest on: the stored session, attachment extensions, network error messages. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * Walks the repository through create, updateToken, update, a refused create and deleteAll,
     * reading every step back through findAllUtilisateur.
     */
    @Test
    public void repositoryReadsBackWhatItStoredAndRefusesAMissingField() {
        UtilisateurRepository repository = TestHost.repository();
        Utilisateur utilisateur = new Utilisateur();
        utilisateur.setIdUser("7");
        utilisateur.setTel("+213555000007");
        utilisateur.setNom("Hamdi");
        utilisateur.setPrenom("Sofiane");
        utilisateur.setSexe("2");
        utilisateur.setToken("");
        assertTrue(repository.create(utilisateur));
        // The arguments go as token, then user id: the row for id "7" reads back token "1" below.
        assertTrue(repository.updateToken("1", "7"));
        // get(0) relies on the database holding just the row created above at this point.
        Utilisateur stored = repository.findAllUtilisateur().get(0);
        assertEquals("7", stored.getIdUser());
        assertEquals("+213555000007", stored.getTel());
        assertEquals("Hamdi", stored.getNom());
        assertEquals("Sofiane", stored.getPrenom());
        assertEquals("2", stored.getSexe());
        assertEquals("1", stored.getToken());
        utilisateur.setNom("Hamidi");
        assertTrue(repository.update(utilisateur));
        assertEquals("Hamidi", repository.findAllUtilisateur().get(0).getNom());

        // A null sexe makes create return false, and the row count stays at one, so a refused
        // insert leaves nothing behind.
        utilisateur.setSexe(null);
        assertFalse(repository.create(utilisateur));
        assertEquals(1, repository.findAllUtilisateur().size());
        assertTrue(repository.deleteAll());
        assertTrue(repository.findAllUtilisateur().isEmpty());
    }

    @Test
    public void attachmentExtensionIsMatchedWithoutCase() {
        String[] images = {".png", ".jpg"};
        assertFalse(CommunConfigAndFonction.controllePieceJointeExtension("photo", images));
        assertFalse(CommunConfigAndFonction.controllePieceJointeExtension("photo.PNG", images));
        assertTrue(CommunConfigAndFonction.controllePieceJointeExtension("archive.photo.gif", images));
    }

    @Test
    public void eachNetworkErrorGivesItsMessage() {
        Context context = TestHost.app();
        VolleyError[] errors = {new TimeoutError(), new NoConnectionError(), new AuthFailureError(),
                new ServerError(), new NetworkError(), new ParseError()};
        int[] messages = {R.string.error_network_timeout, R.string.error_network_timeout, R.string.AuthFailureError,
                R.string.ServerError, R.string.NetworkError, R.string.ParseError};
        for (int i = 0; i < errors.length; i++) {
            assertEquals(context.getString(messages[i]), CommunConfigAndFonction.returnErreurMessage(errors[i], context));
            // parseVolleyError is checked through the toast it raises, which must carry the same
            // text that returnErreurMessage returns.
            CommunConfigAndFonction.parseVolleyError(errors[i], context);
            assertEquals(context.getString(messages[i]), ShadowToast.getTextOfLatestToast());
        }
        // Clearing the toasts first means the later null check concerns only the plain
        // VolleyError.
        ShadowToast.reset();
        // A plain VolleyError matches none of the subclasses above. Its returned text is the
        // timeout message plus " return", and parseVolleyError raises no toast for it.
        VolleyError other = new VolleyError("?");
        assertEquals(context.getString(R.string.error_network_timeout) + " return",
                CommunConfigAndFonction.returnErreurMessage(other, context));
        CommunConfigAndFonction.parseVolleyError(other, context);
        assertNull(ShadowToast.getLatestToast());
    }
}

/*
 * Covers the login and registration screens through the UI. Registering writes a key file whose
 * private key matches the public key the server stored. Logging in then saves the user id,
 * username, groups and that key in the secure_prefs preferences. Blank fields are refused locally,
 * and a wrong password is reported by a Toast.
 */
package com.example.securechat

import android.content.Context
import android.os.Environment
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.example.securechat.network.CryptoHelper
import java.io.File
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class LoginRegisterTest : AppTest() {
    /**
     * Robolectric records Toasts, so a Toast's text marks that an async step has finished.
     */
    private fun waitForToast(text: String) = waitFor { ShadowToast.getTextOfLatestToast() == text }

    @Test
    fun registerThenLogIn() {
        app.onNodeWithText("Pas encore de compte ? S’inscrire").performClick()
        app.onNodeWithText("Nom d'utilisateur").performTextInput("alice")
        app.onNodeWithText("Email").performTextInput("alice@mail.fr")
        app.onNodeWithText("Mot de passe").performTextInput("pw-alice")
        app.onNodeWithText("S'inscrire").performClick()
        waitForToast("Inscription réussie ✅")

        val keyFile = File(app.activity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "privateKey-alice.txt")
        val alice = server.users.single()
        assertEquals("alice@mail.fr", alice.email)
        // Encrypting to the stored public key and decrypting with the file's content proves the
        // two keys form a pair.
        assertEquals("clé", CryptoHelper.decrypt(CryptoHelper.encrypt("clé", alice.publicKey), keyFile.readText()))

        // Registration returns to the login screen before this test logs in.
        waitForText("Connexion")
        logIn("alice")
        waitForText("Conversations de alice")
        val prefs = app.activity.getSharedPreferences("secure_prefs", Context.MODE_PRIVATE)
        assertEquals(alice.id, prefs.getInt("user_id", -1))
        assertEquals("alice", prefs.getString("username", null))
        // alice is in no group yet, so the stored list is an empty JSON array.
        assertEquals("[]", prefs.getString("groups", null))
        // The key that login stored equals the file that registration wrote.
        assertEquals(keyFile.readText(), prefs.getString("private_key", null))
    }

    @Test
    fun emptyFieldsSendNothing() {
        app.onNodeWithText("Se connecter").performClick()
        assertEquals("Remplis tous les champs", ShadowToast.getTextOfLatestToast())
        app.onNodeWithText("Pas encore de compte ? S’inscrire").performClick()
        app.onNodeWithText("Email").performTextInput("alice@mail.fr")
        app.onNodeWithText("S'inscrire").performClick()
        assertEquals("Remplis tous les champs", ShadowToast.getTextOfLatestToast())
        // Both refusals happen before any request reaches the server.
        assertEquals(0, server.requestCount())
    }

    @Test
    fun wrongPasswordIsRefused() {
        newUser("alice")
        logIn("alice", "faux")
        waitForToast("Email ou mot de passe incorrect ❌")
    }
}

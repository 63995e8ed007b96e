/*
 * Provides base classes for the tests. ServerTest starts a fresh ChatServerStub before each test,
 * points the app at it through the securechat.server system property, and stops it afterwards.
 * AppTest adds the launched MainActivity and helpers to wait, log in, and log in with a key file.
 * Each test gets a new server, so user ids and group ids both start at 1 in creation order.
 */
package com.example.securechat

import android.os.Environment
import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.example.securechat.network.ApiClient
import com.example.securechat.network.CryptoHelper
import com.example.securechat.stubs.ChatServerStub
import java.io.File
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Starts the stand-in server, points the app at it, and registers users through ApiClient. */
@RunWith(RobolectricTestRunner::class)
abstract class ServerTest {
    val server = ChatServerStub()

    @Before
    fun startServer() {
        // Set before every test, so the app's requests reach this test's server.
        System.setProperty("securechat.server", server.start())
    }

    @After
    fun stopServer() = server.stop()

    /** Registers name with a new key pair; returns its private key hex. */
    fun newUser(name: String): String {
        val (publicKeyHex, privateKeyHex) = CryptoHelper.generateKeyPairHex()
        assertTrue(ApiClient.register(name, "$name@mail.fr", "pw-$name", publicKeyHex))
        return privateKeyHex
    }
}

/** MainActivity, as the app starts; effects run on the main looper, as on a device. */
abstract class AppTest : ServerTest() {
    @OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
    @get:Rule
    val app = createAndroidComposeRule<MainActivity>(kotlinx.coroutines.Dispatchers.Main)

    /** Waits for condition, running what the app posts to the main looper meanwhile. */
    fun waitFor(condition: () -> Boolean) = app.waitUntil(10_000) {
        // Robolectric's main looper runs posted work only when idled, so each poll runs that work
        // before testing condition; without it, updates the app posts would never appear. The wait
        // fails after 10 seconds.
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    fun waitForText(text: String) = waitFor {
        app.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    fun logIn(name: String, password: String = "pw-$name") {
        app.onNodeWithText("Email").performTextInput("$name@mail.fr")
        app.onNodeWithText("Mot de passe").performTextInput(password)
        app.onNodeWithText("Se connecter").performClick()
    }

    /** Puts name's key file where registration writes it, then logs in up to home. */
    fun logInWithKey(name: String, privateKeyHex: String) {
        // The file must exist before logging in, as login reads the key from it.
        File(app.activity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "privateKey-$name.txt").writeText(privateKeyHex)
        logIn(name)
        // Returns only once the home screen shows.
        waitForText("Conversations de $name")
    }
}

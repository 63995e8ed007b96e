/*
 * Drives the open chat of group 1 through the UI and ChatServerStub. It covers history decryption
 * and no duplicates after a pause and resume, and one ciphertext stored per member on send. It
 * also covers unsent text staying put when the server is down, one socket plus reconnect in the
 * WebSocket client, and live frames filtered by recipient. openChat registers alice, bob and carol
 * as ids 1 to 3 and keeps their private keys in keys. It then creates the group, lets a test seed
 * data, logs alice in and opens the group by its member row.
 */
package com.example.securechat

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import com.example.securechat.network.ApiClient
import com.example.securechat.network.CryptoHelper
import com.example.securechat.network.SecureWebSocketClient
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocketListener
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowLog

/** alice, bob and carol in group 1; alice logged in, the group's chat open. */
class ChatTest : AppTest() {
    private val keys = mutableMapOf<Int, String>()

    /**
     * beforeOpening runs after the group exists but before alice logs in, so anything it sends is
     * history by the time the chat loads.
     */
    private fun openChat(beforeOpening: () -> Unit = {}) = runBlocking {
        // forEachIndexed gives 0 to 2, stored as 1 to 3, which are the ids the server hands out in
        // registration order.
        listOf("alice", "bob", "carol").forEachIndexed { i, name -> keys[i + 1] = newUser(name) }
        ApiClient.createGroup(listOf(1, 2, 3))
        beforeOpening()
        logInWithKey("alice", keys[1]!!)
        app.onNodeWithText("alice, bob, carol").performClick()
        waitForText("Connecté en tant que : alice")
    }

    /**
     * Counts nodes whose text contains text, so 1 means listed exactly once; substring matching is
     * needed because each message line also holds sender and time.
     */
    private fun shown(text: String) = app.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().size

    @Test
    fun historyIsDecryptedAndListedOnceAlsoAfterResume() {
        openChat {
            runBlocking {
                for (text in listOf("premier message", "second message")) {
                    // bob (id 2) writes to alice (id 1), encrypted with users[0]'s public key,
                    // alice's, so her private key can read it.
                    ApiClient.sendEncryptedMessage(2, 1, CryptoHelper.encrypt(text, server.users[0].publicKey), 1)
                }
            }
        }
        waitFor { shown("premier message") == 1 && shown("second message") == 1 }
        runBlocking { ApiClient.sendEncryptedMessage(3, 1, CryptoHelper.encrypt("pendant la pause", server.users[0].publicKey), 1) }
        // Going to STARTED and back to RESUMED fires ON_RESUME again; the checks below require the
        // new message to appear and the two older ones to stay single.
        app.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        waitFor { shown("pendant la pause") == 1 }
        assertEquals(1, shown("premier message"))
        assertEquals(1, shown("second message"))
    }

    @Test
    fun sendStoresOneCiphertextPerMemberAndShowsTheText() {
        openChat()
        app.onNodeWithText("Message").performTextInput("coucou")
        app.onNodeWithText("Envoyer").performClick()
        // Three stored messages, one per group member, alice included.
        waitFor { server.messages.size == 3 && shown("coucou") == 1 }
        assertEquals(setOf(1, 2, 3), server.messages.map { it.getInt("to_user_id") }.toSet())
        server.messages.forEach {
            // Each ciphertext opens with the private key of its own to_user_id, so every copy was
            // encrypted for its recipient.
            assertEquals("coucou", CryptoHelper.decrypt(it.getString("message"), keys[it.getInt("to_user_id")]!!))
        }
        app.onNodeWithText("coucou").assertDoesNotExist() // the field is cleared, only the list shows it
    }

    @Test
    fun aMessageNobodyReceivedStaysInTheField() {
        openChat()
        // With the server stopped, every send fails.
        server.stop()
        app.onNodeWithText("Message").performTextInput("coucou")
        app.onNodeWithText("Envoyer").performClick()
        // Waits for three network-error logs from ApiClient, one per member.
        waitFor { ShadowLog.getLogsForTag("ApiClient").count { it.msg.startsWith("❌ Erreur réseau") } == 3 }
        // The pause and an extra idle pass let whatever the app posts after the last failure run
        // before the field is checked.
        Thread.sleep(300)
        waitFor { true }
        app.onNodeWithText("coucou").assertExists()
        // Found once, in the field only, so nothing was added to the list.
        assertEquals(1, shown("coucou"))
    }

    @Test
    fun resumeWhileTheSocketOpensOpensNoSecondOneAndADropIsReconnected() {
        val client = SecureWebSocketClient("${ApiClient.SERVER_URL}/ws")
        client.connect() // the chat's first display: its init, then ON_RESUME before the socket is open
        // Called while the first connection is still opening; the single socket on the server
        // afterwards shows that no second one was opened.
        client.reconnectIfNeeded()
        waitFor { client.isConnected() }
        // Leaves time for a second socket to show up on the server had one been started.
        Thread.sleep(300)
        assertEquals(1, server.sockets.size)
        // A server-side close with code 1000 drops the client's connection.
        server.sockets.single().close(1000, null)
        waitFor { !client.isConnected() && server.sockets.isEmpty() }
        client.reconnectIfNeeded()
        waitFor { client.isConnected() && server.sockets.size == 1 }
        client.close()
    }

    @Test
    fun liveFrameAddressedToMeIsShown() {
        openChat()
        waitFor { server.sockets.size == 1 }
        // A raw OkHttp socket plays bob; the server relays each of its frames to every other open
        // socket, here alice's.
        val bob = OkHttpClient().newWebSocket(Request.Builder().url("${ApiClient.SERVER_URL}/ws").build(), object : WebSocketListener() {})
        waitFor { server.sockets.size == 2 }
        // Builds a frame addressed to user to, encrypted with users[to - 1]'s public key.
        fun frame(to: Int, text: String) = JSONObject().put("fromUserId", 2).put("fromUserName", "bob").put("toUserId", to)
            .put("message", CryptoHelper.encrypt(text, server.users[to - 1].publicKey)).toString()
        // carol's frame goes first on the same socket, so it has arrived by the time alice's
        // shows.
        bob.send(frame(3, "pour carol"))
        bob.send(frame(1, "pour alice"))
        waitFor { shown("pour alice") == 1 }
        assertEquals(0, shown("pour carol"))
        bob.close(1000, null)
    }
}

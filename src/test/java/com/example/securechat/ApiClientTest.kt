/*
 * Exercises ApiClient directly against ChatServerStub, with no screen involved. One test walks
 * through registration, group creation, login, member listing, and an encrypted message from alice
 * that comes back to bob as plain text. The other checks that a wrong password and a reused email
 * are both refused. User ids follow registration order, so alice is 1 and bob is 2.
 */
package com.example.securechat

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.securechat.network.ApiClient
import com.example.securechat.network.CryptoHelper
import com.example.securechat.ui.savePrivateKeyToPreferences
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ApiClientTest : ServerTest() {
    @Test
    fun registerLoginGroupAndMessagesRoundTrip() = runBlocking {
        newUser("alice")
        val bobKey = newUser("bob")
        val groupId = ApiClient.createGroup(listOf(1, 2))!!

        val login = ApiClient.loginWithResponse("bob@mail.fr", "pw-bob")!!
        assertEquals("loginSuccess", login.getString("message"))
        val user = login.getJSONObject("user")
        assertEquals(2, user.getInt("id"))
        // The login response lists bob's groups, and the only one is the group just created.
        assertEquals(groupId, user.getJSONArray("groups").getJSONObject(0).getInt("id"))
        assertEquals(listOf("alice", "bob"), ApiClient.getGroupUsersData(groupId).map { it.username })

        val bobPublicKey = ApiClient.getAllUserData().first { it.id == 2 }.publicKey
        assertTrue(ApiClient.sendEncryptedMessage(1, 2, CryptoHelper.encrypt("salut", bobPublicKey), groupId))
        val context = ApplicationProvider.getApplicationContext<Context>()
        // The expected result is the plain text "salut", so bob's private key is stored in
        // preferences through the same Context that getReceivedMessages then gets.
        savePrivateKeyToPreferences(context, bobKey)
        val received = ApiClient.getReceivedMessages(2, groupId, context)
        assertEquals(listOf("alice" to "salut"), received.map { it.fromUsername to it.messageAct })
    }

    @Test
    fun wrongPasswordAndTakenEmailAreRefused() = runBlocking {
        newUser("alice")
        assertNull(ApiClient.loginWithResponse("alice@mail.fr", "faux"))
        // The same email under a new name: register returns false rather than throwing.
        assertFalse(ApiClient.register("alice2", "alice@mail.fr", "pw", "00"))
    }
}

/*
 * Tests the home screen after login. It should list one row per group the user is in, named by
 * member usernames, and clicking a row should open only that group's messages. The
 * new-conversation dialog should create a group from the ticked users and open its chat.
 */
package com.example.securechat

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.securechat.network.ApiClient
import com.example.securechat.network.CryptoHelper
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class HomeTest : AppTest() {
    @Test
    fun homeListsMyGroupsAndOpensTheClickedOne() = runBlocking {
        val aliceKey = newUser("alice")
        newUser("bob")
        newUser("carol")
        ApiClient.createGroup(listOf(1, 2))
        ApiClient.createGroup(listOf(1, 3))
        // alice registered first, so users[0] holds her public key; bob's message goes to group 1
        // and carol's to group 2.
        val alicePublicKey = server.users[0].publicKey
        ApiClient.sendEncryptedMessage(2, 1, CryptoHelper.encrypt("de bob", alicePublicKey), 1)
        ApiClient.sendEncryptedMessage(3, 1, CryptoHelper.encrypt("de carol", alicePublicKey), 2)

        logInWithKey("alice", aliceKey)
        waitForText("alice, bob")
        app.onNodeWithText("alice, carol").performClick()
        waitForText("de carol")
        // bob's message belongs to group 1, so it must not show in group 2's chat.
        app.onNodeWithText("de bob", substring = true).assertDoesNotExist()
    }

    @Test
    fun newConversationCreatesTheGroupAndOpensIt() {
        val aliceKey = newUser("alice")
        newUser("bob")
        newUser("carol")
        logInWithKey("alice", aliceKey)

        app.onNodeWithContentDescription("Nouvelle conversation").performClick()
        waitForText("carol")
        // With nobody ticked, Create is disabled.
        app.onNodeWithText("Créer").assertIsNotEnabled()
        // Ticks the first two toggleable rows, bob and carol here, as the group check below
        // confirms.
        app.onAllNodes(isToggleable()).apply { get(0).performClick(); get(1).performClick() }
        app.onNodeWithText("Créer").performClick()
        waitForText("Connecté en tant que : alice")
        // Participants are the ticked ids followed by alice's own id, and the new group gets id 1.
        assertEquals(mapOf(1 to listOf(2, 3, 1)), server.groups)
    }
}

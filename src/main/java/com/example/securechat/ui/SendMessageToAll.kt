package com.example.securechat.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.example.securechat.network.CryptoHelper
import com.example.securechat.network.SecureWebSocketClient
import com.example.securechat.network.models.MessageData
import com.example.securechat.network.models.UserData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

suspend fun sendMessageToAll(
    currentUsername: String?,
    messageList: SnapshotStateList<MessageData>,
    allUsers: MutableState<List<UserData>>,
    messageText: MutableState<String>,
    socketClient: SecureWebSocketClient,
    userId: Int,
    groupId: Int
) {
    // Each recipient gets a separate ciphertext made with that user's public key. An empty list
    // sends nothing.
    allUsers.value.forEach { user ->
        try {
            val encrypted = CryptoHelper.encrypt(messageText.value, user.publicKey)

            withContext(Dispatchers.IO) {
                sendEncryptedToUser(
                    socketClient = socketClient,
                    userId = userId,
                    user = user,
                    encrypted = encrypted,
                    groupId = groupId,
                    currentUsername = currentUsername
                )
            }

        } catch (e: Exception) {
            // A failure for one recipient must not stop sending to the others
        }
    }

    // The local entry is added once, in plaintext, whatever the per-recipient results.
    val formatter = DateTimeFormatter.ofPattern("dd/MM HH'h'mm")
    val localMsg = MessageData(
        fromUsername = currentUsername ?: "Moi",
        sentAt = LocalDateTime.now().format(formatter),
        messageAct = messageText.value
    )
    messageList.add(localMsg)
    // Cleared last because every encryption above reads messageText.value.
    messageText.value = ""
}

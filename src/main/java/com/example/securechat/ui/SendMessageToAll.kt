package com.example.securechat.ui

import android.util.Log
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
    var delivered = false
    allUsers.value.forEach { user ->
        try {
            val encrypted = CryptoHelper.encrypt(messageText.value, user.publicKey)

            delivered = withContext(Dispatchers.IO) {
                sendEncryptedToUser(
                    socketClient = socketClient,
                    userId = userId,
                    user = user,
                    encrypted = encrypted,
                    groupId = groupId,
                    currentUsername = currentUsername
                )
            } || delivered

        } catch (e: Exception) {
            // A failure for one recipient must not stop sending to the others
            Log.e("ChatScreen", "❌ Envoi impossible à ${user.username} : ${e.message}")
        }
    }

    // Stored for nobody: the text stays in the field and is not listed as sent.
    if (!delivered) {
        Log.e("ChatScreen", "❌ Message reçu par personne : il reste dans le champ")
        return
    }
    // The local entry is added once, in plaintext, as soon as one recipient has it stored.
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

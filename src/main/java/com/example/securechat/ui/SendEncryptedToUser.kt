/*
 * Sends one already-encrypted message to one recipient, both as a JSON WebSocket payload and
 * through ApiClient, and returns only the API call's Boolean.
 */
package com.example.securechat.ui

import com.example.securechat.network.ApiClient
import com.example.securechat.network.SecureWebSocketClient
import com.example.securechat.network.models.UserData
import org.json.JSONObject
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

suspend fun sendEncryptedToUser(
    socketClient: SecureWebSocketClient,
    userId: Int,
    user: UserData,
    encrypted: String,
    groupId: Int,
    currentUsername: String?
): Boolean {
    // Gives e.g. 05/03 14h07: day/month, hour, a literal h, then minutes, with no year.
    val formatter = DateTimeFormatter.ofPattern("dd/MM HH'h'mm")
    val wsPayload = JSONObject()
    wsPayload.put("fromUserId", userId)
    wsPayload.put("fromUserName", currentUsername)
    wsPayload.put("toUserId", user.id)
    wsPayload.put("message", encrypted)
    wsPayload.put("sent_at", LocalDateTime.now().format(formatter))

    // Nothing happens in the trailing lambda; the returned value depends only on the API call.
    sendMessage(socketClient, wsPayload.toString()) { }

    return ApiClient.sendEncryptedMessage(userId, user.id, encrypted, groupId)
}

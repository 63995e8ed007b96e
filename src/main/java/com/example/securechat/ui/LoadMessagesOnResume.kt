/*
 * Refetches received messages on the IO dispatcher and replaces the observable list's contents
 * with them; any exception is only logged and leaves the list unchanged.
 */
package com.example.securechat.ui

import android.util.Log
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.example.securechat.network.models.MessageData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadMessagesOnResume(
    messageList: SnapshotStateList<MessageData>,
    userId: Int,
    groupId: Int,
    context: android.content.Context
) {
    try {
        val receivedMessages = withContext(Dispatchers.IO) {
            fetchReceivedMessages(userId, groupId, context)
        }
        Log.d("ChatScreen", "📩 Messages reçus : $receivedMessages")
        // Clearing before addAll swaps the whole list, so repeated resumes never duplicate
        // messages already shown.
        messageList.clear()
        messageList.addAll(receivedMessages)
    } catch (e: Exception) {
        Log.e("ChatScreen", "❌ Erreur fetch ON_RESUME : ${e.message}")
    }
}

/*
 * Makes the same ApiClient.getReceivedMessages call as fetchReceivedMessages, with identical
 * arguments.
 */
package com.example.securechat.ui

suspend fun fetchReceivedMessagesAlt(userId: Int, groupId: Int, context: android.content.Context) =
    com.example.securechat.network.ApiClient.getReceivedMessages(userId, groupId, context)

/*
 * Suspending passthrough forwarding user id, group id and context to
 * ApiClient.getReceivedMessages.
 */
package com.example.securechat.ui

suspend fun fetchReceivedMessages(userId: Int, groupId: Int, context: android.content.Context) =
    com.example.securechat.network.ApiClient.getReceivedMessages(userId, groupId, context)

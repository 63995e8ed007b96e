/*
 * Suspending passthrough returning group members from ApiClient.getGroupUsersData.
 */
package com.example.securechat.ui

suspend fun fetchGroupUsers(groupId: Int) = com.example.securechat.network.ApiClient.getGroupUsersData(groupId)

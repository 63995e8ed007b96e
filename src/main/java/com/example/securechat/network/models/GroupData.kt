/*
 * A group id together with the member records that loadGroup fetched for it; groupItem shows their
 * usernames.
 */
package com.example.securechat.network.models

data class GroupData(
    val id: Int,
    val users: List<UserData>
)

/*
 * One user record from the server, including the public key that others encrypt messages to.
 */
package com.example.securechat.network.models

data class UserData(
    val id: Int,
    val username: String,
    val email: String,
    val publicKey: String
)

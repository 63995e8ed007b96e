/*
 * One message as ChatScreen lists it: sender username, send time kept as a string, and the text in
 * messageAct.
 */
package com.example.securechat.network.models

data class MessageData(
    val fromUsername: String,
    val sentAt: String,
    val messageAct: String
) {
    // ChatScreen affiche chaque message avec "$msg" : une ligne, expéditeur, heure, texte
    override fun toString() = "$fromUsername ($sentAt) : $messageAct"
}

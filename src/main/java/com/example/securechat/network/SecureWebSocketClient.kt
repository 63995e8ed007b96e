/*
 * Wraps one OkHttp WebSocket to a fixed URL. connect opens it, and an inline listener keeps the
 * webSocket reference and the connected flag in step with open, close and failure events. Text and
 * binary frames both become strings and go to the single filter installed by setOnMessageReceived.
 * That filter parses the JSON and forwards only messages sent to currentUserId by someone else.
 * send writes only while connected, and reconnectIfNeeded calls connect again once the flag has
 * dropped.
 */
package com.example.securechat.network

import android.util.Log
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONObject

class SecureWebSocketClient(
    private val url: String
) {
    private val client = OkHttpClient()
    /**
     * This is set as soon as connect starts, before the handshake ends, so a non-null value means
     * the socket is open or opening. A second connect during the handshake therefore returns
     * early. It is cleared on close, on failure, or by close().
     */
    private var webSocket: WebSocket? = null
    private var listener: ((String) -> Unit)? = null
    /**
     * This becomes true only in onOpen, so send refuses messages while the handshake is still
     * running.
     */
    private var connected = false
    private var currentUserId: Int? = null
    private val TAG = "SecureSocketWebClient"

    /**
     * Initialise la connexion WebSocket avec le serveur.
     *
     * Cette méthode configure un écouteur pour gérer les différents événements de la connexion WebSocket.
     * Une fois connectée, l'objet [webSocket] est initialisé et prêt à être utilisé pour envoyer et recevoir des messages.
     * L'écouteur gère les événements suivants :
     * - [onOpen] : Lorsqu'une connexion au serveur WebSocket est établie.
     * - [onMessage] : Lorsqu'un message (texte ou binaire) est reçu du serveur.
     * - [onClosing] : Lorsqu'une demande de fermeture de la connexion WebSocket est reçue.
     * - [onClosed] : Lorsque la connexion WebSocket est fermée.
     * - [onFailure] : Lorsqu'une erreur se produit pendant la communication WebSocket.
     */
    fun connect() {
        if (webSocket != null) {
            Log.d(TAG, "✅ WebSocket déjà ouvert ou en cours d'ouverture, pas de nouvelle connexion")
            return
        }
        Log.d(TAG, "🔌 Tentative de connexion WebSocket : " + url)
        val request = Request.Builder().url(url).build()

        webSocket = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(ws: WebSocket, response: Response) {
                webSocket = ws
                connected = true
                Log.d(TAG, "✅ WebSocket connecté")
            }

            override fun onMessage(ws: WebSocket, text: String) {
                Log.d(TAG, "📩 Message reçu (text) : $text")
                // Frames that arrive before setOnMessageReceived is called are dropped, because
                // listener is still null.
                listener?.invoke(text)
            }
            override fun onMessage(ws: WebSocket, bytes: ByteString) {
                // Conversion ByteString -> String UTF-8
                val text = bytes.utf8()
                Log.d(TAG, "📩 Message reçu (bytes) : $text")
                listener?.invoke(text)
            }
            override fun onClosing(ws: WebSocket, code: Int, reason: String) {
                Log.d(TAG, "ℹ️ WebSocket en fermeture : code=$code, raison=$reason")
                // Answers the server's close with the same code and reason, so the closing
                // handshake completes and onClosed follows.
                ws.close(code, reason)
            }

            override fun onClosed(ws: WebSocket, code: Int, reason: String) {
                // Only the current socket's end changes the state; an earlier, replaced one is ignored.
                if (webSocket === ws) {
                    connected = false
                    webSocket = null
                }
                Log.d(TAG, "❌ WebSocket fermé : code=$code, raison=$reason")
            }

            override fun onFailure(ws: WebSocket, t: Throwable, response: Response?) {
                // A failure ends the socket without onClosed, so the state must also be reset
                // here. Otherwise connect would keep returning early on the stale reference.
                if (webSocket === ws) {
                    connected = false
                    webSocket = null
                }
                Log.e(TAG, "🚨 Erreur WebSocket : ${t.message}", t)
                response?.let {
                    Log.e(TAG, "Réponse d'erreur : $it")
                }
            }
        })
    }

    /**
     * Compteur du nombre de callbacks enregistrés pour la réception de messages.
     */
    var listenerCount = 0

    /**
     * Configure l'ID de l'utilisateur courant.
     * Cet ID est utilisé pour filtrer les messages reçus et ne traiter que ceux qui lui sont destinés.
     *
     * @param id ID unique de l'utilisateur connecté
     */
    fun setCurrentUserId(id: Int) {
        currentUserId = id
    }

    /**
     * Enregistre le callback à appeler quand un message est reçu par ce WebSocket.
     *
     * Cette méthode stocke le callback dans listener et fait en sorte que, lors de la réception d'un message WebSocket :
     * - Le message est parsé en JSON.
     * - La présence des champs toUserId et fromUserId est vérifiée.
     * - Seuls les messages dont toUserId correspond à currentUserId sont conservés.
     * - Si le message est destiné à cet utilisateur, le callback est appelé avec le message JSON.
     *
     * Le callback ne doit être attaché qu'une seule fois au WebSocket (idempotent).
     */
    fun setOnMessageReceived(callback: (String) -> Unit) {
        listenerCount++
        Log.d(TAG, "🎯 Callback enregistré pour réception des messages - count = $listenerCount")

        // Only the first callback is ever installed, and later ones are dropped rather than
        // swapped in.
        if (listener != null) {
            Log.w(TAG, "⚠️ Listener déjà enregistré, on ignore")
            return
        }

        // currentUserId is read when each message arrives, not at registration, so setting the id
        // later still takes effect. While it is null, nothing passes.
        listener = { rawMessage ->
            try {
                // The leading "Echo: " is removed only for parsing; the callback still receives
                // rawMessage unchanged.
                val json = JSONObject(rawMessage.removePrefix("Echo: ").trim())
                Log.d(TAG, "🎯 json de setOnMessageReceived: $json")
                // getInt throws if either id is missing or not numeric, so such messages fall into
                // the catch below and are dropped after a log line.
                val toUserId = json.getInt("toUserId")
                val fromUserId = json.getInt("fromUserId")

                Log.d(TAG, "👤 currentUserId=$currentUserId | fromUserId=$fromUserId | toUserId=$toUserId")

                // With currentUserId = 7, {"toUserId":7,"fromUserId":3} is delivered, while
                // {"toUserId":7,"fromUserId":7} and {"toUserId":4,"fromUserId":3} are ignored.
                if (currentUserId != null && toUserId == currentUserId && fromUserId != currentUserId) {
                    Log.d(TAG, "✅ Message destiné à moi (userId=$currentUserId)")
                    callback.invoke(rawMessage)
                } else {
                    Log.d(TAG, "📭 Message ignoré (toUserId=$toUserId, fromUserId=$fromUserId, moi=$currentUserId)")
                }
            } catch (e: Exception) {
                Log.e(TAG, "❌ Erreur parsing message WebSocket : ${e.message}")
            }
        }
    }

    /**
     * Envoie un message via le WebSocket si la connexion est active.
     *
     * Avant d'envoyer le message, la méthode tente de parser le contenu en JSON et loggue :
     * - L'identifiant et le nom de l'utilisateur expéditeur
     * - L'identifiant du destinataire
     * - Le contenu du message (chiffré)
     *
     * Si la connexion WebSocket n'est pas active, une erreur est loguée et aucun envoi n'a lieu.
     * Le résultat de l'envoi est logué, et un log d'erreur est émis si l'envoi échoue.
     *
     * @param message Le texte du message à envoyer (format JSON attendu)
     */
    fun send(message: String) {
        if (!isConnected()) {
            Log.e(TAG, "⚠️ WebSocket non connecté — envoi impossible")
            return
        }
        try {
            // This parse only feeds the log lines. A message that is not JSON is still sent after
            // the catch.
            val json = JSONObject(message)
            val fromUserName = json.optString("fromUserName")
            val fromUserId = json.optString("fromUserId")
            val toUserId = json.optString("toUserId")
            val messageContent = json.optString("message")
            Log.d(TAG, "📤 Envoi message WebSocket :")
            Log.d(TAG, "🔹 De : $fromUserId ($fromUserName)")
            Log.d(TAG, "🔹 À : $toUserId")
            Log.d(TAG, "🔹 Message : $messageContent")
        } catch (e: Exception) {
            Log.e(TAG, "❌ Erreur parsing JSON : ${e.message}")
        }

        // success is null if webSocket is null here, and only an explicit false from OkHttp,
        // meaning the frame was not queued, is logged as a failure.
        val success = webSocket?.send(message)
        Log.d(TAG, "📬 Résultat envoi WebSocket : $success")
        if (success == false) {
            Log.e(TAG, "❌ Échec de l'envoi : WebSocket non actif")
        }
    }

    /**
     * Vérifie si la connexion WebSocket est actuellement active.
     *
     * @return `true` si le WebSocket est connecté, `false` sinon
     */
    fun isConnected(): Boolean {
        return connected
    }

    /**
     * Ferme la connexion WebSocket courante.
     *
     * Ferme le WebSocket avec le code 1000 (NORMAL) et la raison "Fermeture demandée par l'utilisateur"
     * Met à jour l'état de connexion et réinitialise la référence WebSocket.
     */
    fun close() {
        webSocket?.close(1000, "Fermeture demandée par l'utilisateur")
        // The reference is cleared at once instead of in onClosed, whose identity check then no
        // longer matches. A connect right after close therefore opens a new socket.
        webSocket = null
        connected = false
        Log.d(TAG, "🔌 WebSocket fermé manuellement")
    }

    /**
     * connected stays false during the handshake, so a call made while the socket is opening
     * reaches connect, whose null check keeps it from opening a second socket.
     */
    fun reconnectIfNeeded() {
        if (!isConnected()) {
            Log.d(TAG, "🔄 Reconnexion nécessaire... lancement de connect()")
            connect()
        } else {
            Log.d(TAG, "✅ WebSocket déjà connecté, pas de reconnexion")
        }
    }

}

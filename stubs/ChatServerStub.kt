// Stand-in for the chat server (https://chat-server.example/androidchat), which can't be reached
// here: the REST routes ApiClient calls and the relaying WebSocket, in memory, on 127.0.0.1.
package com.example.securechat.stubs

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

/**
 * Runs an in-memory chat backend on a local MockWebServer. Each request passes through dispatch
 * while the stub's lock is held. Dispatch sends every REST path under /androidchat to the shared
 * users, groups and messages collections. It upgrades /ws to a listener that forwards each text
 * frame to the other open sockets. Call start before using the URL it returns. User and group ids
 * are the collection size plus one, so both start at 1.
 */
class ChatServerStub : Dispatcher() {
    class User(val id: Int, val username: String, val email: String, val password: String, val publicKey: String)

    val users = mutableListOf<User>()
    val groups = mutableMapOf<Int, List<Int>>()
    val messages = mutableListOf<JSONObject>()
    val sockets = mutableListOf<WebSocket>()
    private val server = MockWebServer().also { it.dispatcher = this }

    /** Starts on a free port and returns the server URL for the securechat.server setting. */
    fun start(): String {
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0)
        return server.url("/androidchat").toString()
    }

    fun stop() = server.shutdown()

    fun requestCount() = server.requestCount

    override fun dispatch(request: RecordedRequest): MockResponse = synchronized(this) {
        val path = request.path!!.substringAfter("/androidchat")
        if (path == "/ws") return MockResponse().withWebSocketUpgrade(relay)
        val body = if (request.method == "POST") JSONObject(request.body.readUtf8()) else null
        val parts = path.removePrefix("/api/").split("/")
        when {
            path == "/api/register" -> {
                if (users.any { it.email == body!!.getString("email") }) return json(409, JSONObject().put("message", "emailTaken"))
                users += User(users.size + 1, body!!.getString("username"), body.getString("email"),
                    body.getString("password"), body.getString("publicKey"))
                json(201, JSONObject().put("message", "registered"))
            }
            path == "/api/login" -> {
                val user = users.find { it.email == body!!.getString("email") && it.password == body.getString("password") }
                    ?: return json(401, JSONObject().put("message", "invalidCredentials"))
                val userGroups = JSONArray(groups.filterValues { user.id in it }.keys.map { JSONObject().put("id", it) })
                json(200, JSONObject().put("message", "loginSuccess").put("user", JSONObject().put("id", user.id)
                    .put("username", user.username).put("email", user.email).put("groups", userGroups)))
            }
            path == "/api/users" -> json(200, usersJson(users))
            parts[0] == "users" && parts.size == 2 -> json(200, usersJson(users.filter { it.id in groups[parts[1].toInt()].orEmpty() }))
            path == "/api/group/create" -> {
                val ids = body!!.getJSONArray("participants").let { a -> List(a.length()) { a.getInt(it) } }
                val id = groups.size + 1
                groups[id] = ids
                json(201, JSONObject().put("groupId", id))
            }
            path == "/api/messages/send" -> {
                messages += body!!
                json(201, JSONObject().put("message", "sent"))
            }
            parts[0] == "messages" && parts.size == 4 -> json(200, JSONArray(messages
                .filter { it.getInt("group_id") == parts[2].toInt() && it.getInt("to_user_id") == parts[3].toInt() }
                .map { m -> JSONObject().put("from_username", users.first { it.id == m.getInt("from_user_id") }.username)
                    .put("to_user_id", m.getInt("to_user_id")).put("message", m.getString("message")).put("sent_at", m.getString("sent_at")) }))
            else -> json(404, JSONObject().put("message", "notFound"))
        }
    }

    private fun usersJson(list: List<User>) = JSONArray(list.map {
        JSONObject().put("id", it.id).put("username", it.username).put("email", it.email).put("publicKey", it.publicKey)
    })

    private fun json(code: Int, body: Any) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json").setBody(body.toString())

    /** Relays each text frame to the other open sockets. */
    private val relay = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) { synchronized(sockets) { sockets += webSocket } }
        override fun onMessage(webSocket: WebSocket, text: String) {
            synchronized(sockets) { sockets.filter { it !== webSocket } }.forEach { it.send(text) }
        }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            synchronized(sockets) { sockets -= webSocket }
            webSocket.close(code, null)
        }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { synchronized(sockets) { sockets -= webSocket } }
    }
}

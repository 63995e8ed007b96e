/*
 * Wraps the chat server's REST API under SERVER_URL/api in one stateless object: registration,
 * login, sending ciphertext, creating groups, and fetching users and messages. Requests go out
 * through HttpURLConnection or a new OkHttpClient per call, and every request body is JSON. No
 * method rethrows network or HTTP failures except createGroup's non-IO ones. Failures become
 * false, null or an empty list, so callers cannot tell a failure from an empty result.
 * getReceivedMessages also reads the private key from the "secure_prefs" SharedPreferences and
 * decrypts each message before returning it.
 */
package com.example.securechat.network

import android.content.Context
import android.util.Log

import com.example.securechat.network.models.MessageData
import com.example.securechat.network.models.UserData

import java.io.BufferedOutputStream
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONArray
import org.json.JSONObject

object ApiClient {

    // Le serveur : propriété système "securechat.server", lue à chaque requête (REST sous /api, socket sous /ws)
    val SERVER_URL: String get() = System.getProperty("securechat.server", "https://chat-server.example/androidchat")
    private val BASE_URL get() = "$SERVER_URL/api"


    /**
     * Sends all four fields to /register through postRequest and returns its result unchanged:
     * true only for a 2xx reply.
     */
    fun register(
        username: String,
        email: String,
        password: String,
        publicKey: String
    ): Boolean {
        println("📤 Envoi de la requête d'inscription à l'API")
        println("👤 username: $username")
        println("📧 email: $email")
        println("🔑 publicKey: $publicKey")

        val json = JSONObject().apply {
            put("username", username)
            put("email", email)
            put("password", password)
            put("publicKey", publicKey)
        }

        val result = postRequest("/register", json)
        println("✅ Résultat de l'inscription : $result")
        return result
    }

    /**
     * Blocking call on the caller's thread with no dispatcher switch. It returns true for any 2xx
     * status and false for any other status or any exception, after printing the response text.
     */
    private fun postRequest(endpoint: String, body: JSONObject): Boolean {
        return try {
            val url = URL(BASE_URL + endpoint)
            println("🌍 POST vers $url")
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.setRequestProperty("Content-Type", "application/json")
            connection.doOutput = true

            // The logged copy is made by re-parsing the body's text, so removing "password" from
            // it leaves the body that gets written untouched.
            println("📤 Envoi du JSON : ${JSONObject(body.toString()).apply { remove("password") }}")

            BufferedOutputStream(connection.outputStream).use { output ->
                output.write(body.toString().toByteArray())
                output.flush()
            }

            // Reading responseCode is what completes the exchange after the output stream has been
            // closed by use.
            val responseCode = connection.responseCode
            println("📡 Code réponse HTTP : $responseCode")

            if (responseCode in 200..299) {
                BufferedReader(InputStreamReader(connection.inputStream)).use {
                    println("✅ Réponse du serveur : ${it.readText()}")
                }
                true
            } else {
                // Non-2xx replies are read from errorStream rather than inputStream; any exception
                // from this read is caught below and still yields false.
                BufferedReader(InputStreamReader(connection.errorStream)).use {
                    println("❌ Réponse erreur : ${it.readText()}")
                }
                false
            }

        } catch (e: Exception) {
            println("❌ Exception lors de la requête POST : ${e.message}")
            e.printStackTrace()
            false
        }
    }

    /**
     * Returns the parsed JSON body only when the status is 2xx and a body exists. Otherwise, or on
     * any exception, it returns null, including when the body is not a JSON object.
     */
    suspend fun loginWithResponse(email: String, password: String): JSONObject? {
        Log.d("LoginDebug", "📲 loginWithResponse() appelée avec $email")

        val url = "$BASE_URL/login"
        val json = JSONObject().apply {
            put("email", email)
            put("password", password)
        }

        Log.d("LoginDebug", "URL: $url")
        // Only the email is logged; the password is left out of this log line.
        Log.d("LoginDebug", "Request JSON: ${JSONObject().put("email", email)}")

        val body = json.toString().toRequestBody("application/json".toMediaType())
        val request = Request.Builder().url(url).post(body).build()

        return try {
            val client = OkHttpClient()
            // execute() blocks the coroutine's current thread, because this function does not
            // switch dispatcher itself.
            val response = client.newCall(request).execute()
            val responseBody = response.body?.string()

            Log.d("LoginDebug", "HTTP Response Code: ${response.code}")
            Log.d("LoginDebug", "HTTP Response Body: $responseBody")

            if (response.isSuccessful && responseBody != null) {
                val jsonResponse = JSONObject(responseBody)
                Log.d("LoginDebug", "Parsed JSON: $jsonResponse")
                jsonResponse
            } else {
                Log.e("LoginDebug", "Request failed or empty response")
                null
            }
        } catch (e: Exception) {
            Log.e("LoginDebug", "❌ Exception during login request: ${e.message}", e)
            null
        }
    }

   

    /**
     * Returns true only when the server answers 2xx. It returns false on IOException (network) and
     * on any other exception, each logged separately.
     */
    suspend fun sendEncryptedMessage(
        fromUserId: Int,
        toUserId: Int,
        encryptedMessage: String,
        group_id : Int
    ): Boolean {
        val url = "$BASE_URL/messages/send"

        // The timestamp is device-local time with seconds and no zone offset, which is the shape
        // getReceivedMessages later parses with ISO_LOCAL_DATE_TIME.
        val sentAt = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", java.util.Locale.getDefault()).format(java.util.Date())


        val json = JSONObject().apply {
            put("from_user_id", fromUserId)
            put("to_user_id", toUserId)
            put("message", encryptedMessage)
            put("group_id",group_id)
            put("sent_at", sentAt)
        }

        val requestBody = json.toString().toRequestBody("application/json".toMediaType())
        val request = Request.Builder()
            .url(url)
            .post(requestBody)
            .build()

        Log.d("ApiClient", "📡 Envoi du message au serveur : $json")

        return try {
            // use closes the response even when reading the body throws.
            OkHttpClient().newCall(request).execute().use { response ->
                val resBody = response.body?.string()
                Log.i("ApiClient", "✅ Réponse serveur (${response.code}): $resBody")
                response.isSuccessful
            }
        } catch (e: IOException) {
            Log.e("ApiClient", "❌ Erreur réseau lors de l'envoi du message : ${e.message}", e)
            false
        } catch (e: Exception) {
            Log.e("ApiClient", "❌ Erreur inattendue lors de l'envoi du message : ${e.message}", e)
            false
        }
    }


    /**
     * Returns the server's "groupId", or null on a non-2xx status, an empty body or an
     * IOException. A groupId of -1 is also mapped to null, because -1 is the absent-key default. A
     * non-JSON body throws JSONException, which is not caught here and reaches the caller.
     */
    suspend fun createGroup(
        ids: List<Int>
    ): Int? {
        val url = "$BASE_URL/group/create"


        val sentAt = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss",
            java.util.Locale.getDefault()).format(java.util.Date())

        val json = JSONObject().apply {
            put("createdAt", sentAt)
            // JSONArray(ids) turns the list into a JSON array of numbers, e.g. [3, 7]; an empty
            // list is sent as [].
            put("participants", JSONArray(ids))
        }

        val requestBody = json.toString().toRequestBody("application/json".toMediaType())
        val request = Request.Builder()
            .url(url)
            .post(requestBody)
            .build()

        return try {
            val response = OkHttpClient().newCall(request).execute()
            response.use {
                // This return leaves the function from inside the inline use block, so the
                // response is still closed.
                if (!response.isSuccessful) return null
                val resBody = response.body?.string()
                if (!resBody.isNullOrEmpty()) {
                    JSONObject(resBody).optInt("groupId", -1).takeIf { it != -1 }
                } else null
            }
        } catch (e: IOException) {
            e.printStackTrace()
            null
        }
    }






    /**
     * Only opening the connection runs on Dispatchers.IO; the request and its read run in the
     * caller's context.
     */
    suspend fun getAllUserData(): List<UserData> {
        val url = URL("$BASE_URL/users")
        val connection = withContext(Dispatchers.IO) {
            url.openConnection() as HttpURLConnection
        }
        connection.requestMethod = "GET"
        connection.setRequestProperty("Content-Type", "application/json")

        return try {
            // For a 4xx or 5xx status, inputStream throws. The catch then turns that into an empty
            // list.
            val response = connection.inputStream.bufferedReader().use { it.readText() }
            val jsonArray = JSONArray(response)

            val usersList = mutableListOf<UserData>()

            for (i in 0 until jsonArray.length()) {
                val userJson = jsonArray.getJSONObject(i)
                // Any missing or mistyped field throws, so one bad entry discards the whole list
                // instead of skipping that user.
                val user = UserData(
                    id = userJson.getInt("id"),
                    username = userJson.getString("username"),
                    email = userJson.getString("email"),
                    publicKey = userJson.getString("publicKey")
                )
                usersList.add(user)
            }

            usersList
        } catch (e: Exception) {
            e.printStackTrace()
            emptyList()
        } finally {
            // Runs on success and failure alike, releasing the connection after the list or the
            // empty fallback is built.
            connection.disconnect()
        }
    }


    /**
     * Same request-and-parse flow as getAllUserData, against /users/{groupId}. One malformed entry
     * or an error status likewise yields an empty list.
     */
    suspend fun getGroupUsersData(groupId: Int): List<UserData> {
        Log.d("getGroupUsersData", "🚀 Démarrage récupération des utilisateurs du groupe $groupId")

        val url = URL("$BASE_URL/users/$groupId")
        val connection = withContext(Dispatchers.IO) {
            url.openConnection() as HttpURLConnection
        }

        connection.requestMethod = "GET"
        connection.setRequestProperty("Content-Type", "application/json")

        return try {
            Log.d("getGroupUsersData", "📡 Requête envoyée vers $url")
            val response = connection.inputStream.bufferedReader().use { it.readText() }
            Log.d("getGroupUsersData", "✅ Réponse reçue : $response")

            val jsonArray = JSONArray(response)
            val userList = mutableListOf<UserData>()

            for (i in 0 until jsonArray.length()) {
                val obj = jsonArray.getJSONObject(i)
                val user = UserData(
                    id = obj.getInt("id"),
                    username = obj.getString("username"),
                    email = obj.getString("email"),
                    publicKey = obj.getString("publicKey")
                )
                Log.d("getGroupUsersData", "👤 Utilisateur ajouté : $user")
                userList.add(user)
            }

            Log.i("getGroupUsersData", "🎉 ${userList.size} utilisateurs récupérés pour le groupe $groupId")
            userList

        } catch (e: Exception) {
            Log.e("getGroupUsersData", "❌ Erreur récupération utilisateurs du groupe $groupId : ${e.message}", e)
            emptyList()

        } finally {
            connection.disconnect()
            Log.d("getGroupUsersData", "🔌 Connexion fermée pour groupe $groupId")
        }
    }



    suspend fun getReceivedMessages(userId: Int, groupId: Int, context: Context): List<MessageData> {
        Log.d("GetMessages", "Démarrage récupération des messages pour l'utilisateur $userId , groupe: $groupId")

        // The path puts the group id before the user id, e.g. group 4 and user 9 give
        // /messages/group/4/9.
        val url = URL("$BASE_URL/messages/group/$groupId/$userId")
        val connection = withContext(Dispatchers.IO) { url.openConnection() as HttpURLConnection }
        connection.requestMethod = "GET"
        connection.setRequestProperty("Content-Type", "application/json")

        return try {
            val response = connection.inputStream.bufferedReader().use { it.readText() }

            val jsonArray = JSONArray(response)
            val messagesList = mutableListOf<MessageData>()

            // 🔐 Récupérer la clé privée depuis les SharedPreferences
            val myPrivKey = context.getSharedPreferences("secure_prefs", Context.MODE_PRIVATE)
                .getString("private_key", null)

            // The raw value is parsed as an ISO local date-time and shown as day/month plus time.
            // For example, a time of 14:05:09 is displayed as 14h05 after the day and month, with
            // seconds dropped.
            val isoFormatter = DateTimeFormatter.ISO_LOCAL_DATE_TIME
            val displayFormatter = DateTimeFormatter.ofPattern("dd/MM HH'h'mm")

            for (i in 0 until jsonArray.length()) {
                val obj = jsonArray.getJSONObject(i)

                val fromUsername = obj.getString("from_username")
                // Read only to be logged; the resulting MessageData does not carry it.
                val toUserId = obj.getString("to_user_id")
                val encryptedMsg = obj.getString("message")
                var sentAt = obj.getString("sent_at")

                // 🕒 Formater date (la valeur brute est gardée si elle n'est pas au format ISO)
                try {
                    val sentAtParsed = LocalDateTime.parse(sentAt, isoFormatter)
                    sentAt = sentAtParsed.format(displayFormatter)
                } catch (e: Exception) {
                }

                Log.d("GetMessages", "Message chiffré reçu de $fromUsername envoyé à $toUserId le $sentAt : $encryptedMsg")

                // 🔐 Déchiffrement avec la clé privée
                val decryptedMsg = if (myPrivKey != null) {
                    try {
                        CryptoHelper.decrypt(encryptedMsg, myPrivKey)
                            .also { Log.d("GetMessages", "Message déchiffré") }
                    } catch (e: Exception) {
                        Log.e("GetMessages", "Erreur de déchiffrement : ${e.message}")
                        "Erreur déchiffrement"
                    }
                } else {
                    Log.w("GetMessages", "Clé privée manquante")
                    "Pas de clé privée"
                }



                // Only the sender, the display-formatted time and the plaintext or placeholder are
                // kept; the ciphertext is dropped.
                val msg = MessageData(
                    fromUsername = fromUsername,
                    sentAt = sentAt,
                    messageAct = decryptedMsg
                )

                messagesList.add(msg)
            }

            Log.d("GetMessages", "Messages récupérés : ${messagesList.size}")
            messagesList
        } catch (e: Exception) {
            Log.e("GetMessages", "Exception attrapée : ${e.message}")
            e.printStackTrace()
            emptyList()
        } finally {
            connection.disconnect()
            Log.d("GetMessages", "Connexion fermée")
        }
    }


}

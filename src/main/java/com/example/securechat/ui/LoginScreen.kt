/*
 * Renders a Compose login form and, on submit, sends the credentials through ApiClient on an IO
 * coroutine, then returns to the main thread to update state and show toasts. On a "loginSuccess"
 * reply it copies the user's id, username, email and group ids into the "secure_prefs"
 * SharedPreferences file. It then looks for a privateKey-*.txt file in the app's external
 * Documents folder and copies its text into the same file under "private_key". The helpers below
 * share that preferences file name, so getPrivateKeyFromPreferences returns a value only after a
 * login has found and saved the key file.
 */
package com.example.securechat.ui

import android.content.Context
import android.os.Environment
import android.util.Log
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.example.securechat.network.ApiClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray

/**
 * Keeps email, password and isLoggingIn in remembered state so they survive recomposition;
 * onLoginSuccess runs only after preferences are written, and onGoToRegister goes straight to the
 * text button.
 */
@Composable
fun LoginScreen(
    onLoginSuccess: () -> Unit = {},
    onGoToRegister: () -> Unit = {}
) {
    // This runs on every recomposition, such as each keystroke in either field, not once per login
    // attempt.
    Log.d("LoginScreen", "🟡 Début du login")

    val context = LocalContext.current
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val isLoggingIn = remember { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .padding(24.dp)
            .fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start
    ) {
        Text("Connexion", style = MaterialTheme.typography.headlineSmall)

        Spacer(modifier = Modifier.height(16.dp))

        OutlinedTextField(
            value = email.value,
            onValueChange = { email.value = it },
            label = { Text("Email") },
            modifier = Modifier.fillMaxWidth()
        )

        OutlinedTextField(
            value = password.value,
            onValueChange = { password.value = it },
            label = { Text("Mot de passe") },
            visualTransformation = PasswordVisualTransformation(),
            modifier = Modifier.fillMaxWidth()
        )

        Spacer(modifier = Modifier.height(24.dp))

        Button(
            onClick = {
                Log.d("LoginScreen", "🟡 Début du login")
                if (email.value.isNotBlank() && password.value.isNotBlank()) {
                    // Setting this first disables the button and shows the spinner, so a second
                    // tap cannot launch another request while one is pending.
                    isLoggingIn.value = true
                    Log.d("LoginScreen", "🔄 Tentative de connexion avec l'email : ${email.value}")
                    // ✅ Utilise une coroutine dans un thread IO
                    CoroutineScope(Dispatchers.IO).launch {
                        // The network call runs on Dispatchers.IO; a null result ends up in the
                        // failure branch below, the same as a wrong message.
                        val responseJson = ApiClient.loginWithResponse(email.value, password.value)

                        Log.d("LoginScreen", "📡 Réponse reçue du serveur : ${responseJson?.toString() ?: "null"}")

                        // Toasts need a thread with a Looper, so all UI feedback happens on Main;
                        // isLoggingIn is cleared before the outcome is checked, so the button
                        // re-enables on success and failure alike.
                        withContext(Dispatchers.Main) {
                            isLoggingIn.value = false

                            // optString yields an empty string when "message" is absent, so any
                            // reply without exactly "loginSuccess" is treated as bad credentials.
                            if (responseJson != null && responseJson.optString("message") == "loginSuccess") {
                                Log.d("LoginScreen", "✅ Connexion réussie")
                                // Extraction des infos utilisateur
                                val userJson = responseJson.getJSONObject("user")
                                val id = userJson.getInt("id")
                                val username = userJson.getString("username")
                                // From here on, email names the server's string and shadows the
                                // text-field state, so the stored email is the server's value.
                                val email = userJson.getString("email")
                                val groupsJson = userJson.getJSONArray("groups")
                                val groupsList = mutableListOf<Int>()
                                // Keeps only each group object's id; for groups
                                // [{"id":3},{"id":7}] the list is [3, 7], stored below as the
                                // string "[3,7]".
                                for (i in 0 until groupsJson.length()) {
                                    val group = groupsJson.getJSONObject(i)
                                    groupsList.add(group.getInt("id"))
                                }
                                Log.d("LoginScreen", "👥 Groupes de l'utilisateur : $groupsList")
                                // ✅ Sauvegarde dans les SharedPreferences
                                val prefs = context.getSharedPreferences("secure_prefs", Context.MODE_PRIVATE)
                                // apply() updates the in-memory preferences at once and writes to
                                // disk in the background, so later reads in this process see these
                                // keys right away.
                                prefs.edit()
                                    .putInt("user_id", id)
                                    .putString("username", username)
                                    .putString("email", email)
                                    .putString("groups", JSONArray(groupsList).toString()) // tu peux parser ça au besoin
                                    .apply()

                                Log.d("LoginScreen", "💾 Données utilisateur sauvegardées dans les SharedPreferences")

                                // ✅ Récupération ET sauvegarde de la clé privée
                                val privateKeyHex = loadPrivateKeyFromFile(context)
                                Log.d("LoginScreen", "🔍 Recherche de clé privée dans le fichier... Résultat : ${privateKeyHex?.let { "${it.length} caractères" } ?: "null"}")


                                // A missing key file does not block the login: a warning toast
                                // appears and onLoginSuccess still runs.
                                if (privateKeyHex != null) {
                                    savePrivateKeyToPreferences(context, privateKeyHex)
                                    Log.d("LoginScreen", "🔐 Clé privée sauvegardée dans SharedPreferences")

                                    Toast.makeText(context, "✅ Clé privée chargée", Toast.LENGTH_SHORT).show()
                                } else {
                                    Log.w("LoginScreen", "❗ Clé privée introuvable sur le stockage")
                                    Toast.makeText(context, "❗ Clé privée introuvable", Toast.LENGTH_LONG).show()
                                }


                                Toast.makeText(context, "Connexion réussie ✅", Toast.LENGTH_LONG).show()
                                onLoginSuccess()
                            } else {
                                Log.w("LoginScreen", "❌ Connexion échouée : Email ou mot de passe incorrect")
                                Toast.makeText(context, "Email ou mot de passe incorrect ❌", Toast.LENGTH_LONG).show()
                            }
                        }
                    }
                } else {
                    Log.w("LoginScreen", "⚠️ Champs email ou mot de passe vides")
                    Toast.makeText(context, "Remplis tous les champs", Toast.LENGTH_SHORT).show()
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !isLoggingIn.value
        ) {
            Text("Se connecter")
        }

        TextButton(
            onClick = onGoToRegister,
            modifier = Modifier.align(Alignment.CenterHorizontally)
        ) {
            Text("Pas encore de compte ? S’inscrire")
        }

        if (isLoggingIn.value) {
            Spacer(modifier = Modifier.height(16.dp))
            CircularProgressIndicator()
        }
    }
}

/**
 * Returns null when external storage is unavailable, the folder cannot be listed, no name matches,
 * or reading throws; with several matches such as privateKey-a.txt and privateKey-b.txt it takes
 * the last one in listFiles order, which the platform does not sort. The file text is returned
 * whole, without trimming.
 */
fun loadPrivateKeyFromFile(context: Context): String? {
    val dir = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS) ?: return null
    val keyFile = dir.listFiles()?.findLast { it.name.startsWith("privateKey-") && it.name.endsWith(".txt") }
    return keyFile?.let {
        try { it.readText() } catch (e: Exception) { e.printStackTrace(); null }
    }
}


/**
 * Sauvegarde la clé privée dans SharedPreferences
 */
fun savePrivateKeyToPreferences(context: Context, privateKey: String) {
    // Writes to the same "secure_prefs" file as the login data, replacing any earlier
    // "private_key" value.
    val prefs = context.getSharedPreferences("secure_prefs", Context.MODE_PRIVATE)
    prefs.edit().putString("private_key", privateKey).apply()
}

/**
 * Récupère la clé privée depuis SharedPreferences
 */
fun getPrivateKeyFromPreferences(context: Context): String? {
    // Returns null until savePrivateKeyToPreferences has stored a value.
    val prefs = context.getSharedPreferences("secure_prefs", Context.MODE_PRIVATE)
    return prefs.getString("private_key", null)
}

/*
 * Shows the registration form and runs sign-up. Three text fields are held in remembered state.
 * The button checks that none is blank, makes a key pair, and sends the username, email, password
 * and public key to the server on an IO coroutine. It then returns to the main thread to report
 * the result. On success the private key hex is written to a per-user file in the app's external
 * Documents folder, and onRegistered is called; in MainActivity that pops back to login.
 * isRegistering disables the button while a request is in flight, so a second tap cannot start
 * another registration.
 */
package com.example.securechat.ui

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
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.example.securechat.network.ApiClient
import com.example.securechat.network.CryptoHelper
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun RegisterScreen(onRegistered: () -> Unit = {}) {
    val context = LocalContext.current
    val username = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val isRegistering = remember { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .padding(24.dp)
            .fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start
    ) {
        Text("Inscription", style = MaterialTheme.typography.headlineSmall)

        Spacer(modifier = Modifier.height(16.dp))

        OutlinedTextField(
            value = username.value,
            onValueChange = { username.value = it },
            label = { Text("Nom d'utilisateur") },
            modifier = Modifier.fillMaxWidth()
        )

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
                if (username.value.isBlank() || email.value.isBlank() || password.value.isBlank()) {
                    Log.w("RegisterScreen", "⚠️ Champs d'inscription vides")
                    Toast.makeText(context, "Remplis tous les champs", Toast.LENGTH_SHORT).show()
                    return@Button
                }
                isRegistering.value = true
                // 🔑 Paire de clés : la publique part au serveur, la privée reste sur l'appareil
                val (publicKeyHex, privateKeyHex) = CryptoHelper.generateKeyPairHex()
                CoroutineScope(Dispatchers.IO).launch {
                    val success = ApiClient.register(username.value, email.value, password.value, publicKeyHex)
                    // Back on Main, because the state change, the Toasts and onRegistered, which
                    // navigates, belong to the UI thread.
                    withContext(Dispatchers.Main) {
                        isRegistering.value = false
                        if (success) {
                            // 💾 Le fichier que loadPrivateKeyFromFile relit à la connexion
                            val dir = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)
                            // The file name is "privateKey-" plus the username, e.g.
                            // privateKey-alice.txt; writeText replaces any earlier file of that
                            // name.
                            File(dir, "privateKey-${username.value}.txt").writeText(privateKeyHex)
                            Log.d("RegisterScreen", "✅ Inscription réussie, clé privée enregistrée")
                            Toast.makeText(context, "Inscription réussie ✅", Toast.LENGTH_LONG).show()
                            // Called only after the key file exists, so the login screen this
                            // returns to can already find it.
                            onRegistered()
                        } else {
                            // A false result, such as the server refusing an email already taken,
                            // ends here; the fields keep their values for another try.
                            Log.w("RegisterScreen", "❌ Inscription échouée")
                            Toast.makeText(context, "Inscription échouée ❌", Toast.LENGTH_LONG).show()
                        }
                    }
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !isRegistering.value
        ) {
            Text("S'inscrire")
        }
    }
}

/*
 * Shows a group chat screen that reads the signed-in user's id, name and private key from private
 * shared preferences, connects the websocket client and keeps a Compose state list of messages.
 * Incoming socket frames are parsed as JSON, kept only when addressed to the current user,
 * decrypted with the stored key and appended to that list. The list is also filled by
 * loadMessagesOnResume, once at start and again on every resume. The send button passes the typed
 * text, the group's users and the list to sendMessageToAll, and the socket is closed when the
 * screen leaves composition.
 */
package com.example.securechat.ui

import android.content.Context
import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.example.securechat.network.CryptoHelper
import com.example.securechat.network.SecureWebSocketClient
import com.example.securechat.network.models.MessageData
import com.example.securechat.network.models.UserData
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatScreen(
    socketClient: SecureWebSocketClient,
    groupId: Int
) {
    val context = LocalContext.current
    val sharedPreferences = context.getSharedPreferences("secure_prefs", Context.MODE_PRIVATE)
    // The default -1 means no stored id, so only a frame whose toUserId is -1 would match below.
    val currentUserId = sharedPreferences.getInt("user_id", -1)
    val currentUserName = sharedPreferences.getString("username", "Moi")
    // When this is null, incoming socket messages are logged and dropped instead of decrypted.
    val privateKey = sharedPreferences.getString("private_key", null)

    val scope = rememberCoroutineScope()
    // Stays empty until fetchGroupUsers returns, so a send before then gets an empty user list.
    val allUsers = remember { mutableStateOf<List<UserData>>(emptyList()) }
    // A snapshot-state list, so each add recomposes the LazyColumn and changes the size key of the
    // scroll effect.
    val messageList = remember { mutableStateListOf<MessageData>() }
    val messageToSend = remember { mutableStateOf("") }

    val lifecycleOwner = LocalLifecycleOwner.current
    val listState = rememberLazyListState()
    val focusRequester = remember { FocusRequester() }

    /* Scroll auto vers le dernier message */
    LaunchedEffect(messageList.size) {
        // Index 0 holds the newest message because the list is shown reversed: with three
        // messages, the third one appended is drawn at position 0.
        if (messageList.isNotEmpty()) listState.animateScrollToItem(0)
    }

    /* Focus clavier */
    LaunchedEffect(Unit) {
        focusRequester.requestFocus()
    }

    /* Recharge lorsque l’écran revient au premier plan */
    DisposableEffect(Unit) {
        // The observer also fires for the first ON_RESUME after it is added, so at start this
        // reload can run alongside the one in the init effect.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                Log.d("ChatScreen", "🔁 ON_RESUME → recharge messages + reconnexion")
                socketClient.reconnectIfNeeded()

                scope.launch {
                    // The list is replaced by the server's, so each stored message shows once.
                    loadMessagesOnResume(messageList, currentUserId, groupId, context)
                }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer on disposal stops resume events from launching work in a scope
        // that has been cancelled.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    /* Nettoyage global */
    DisposableEffect(Unit) {
        onDispose {
            // Closing depends on leaving composition, not on pausing, so a screen that is paused
            // and resumed relies on reconnectIfNeeded.
            socketClient.close()
        }
    }

    /* Initialisation unique */
    LaunchedEffect(Unit) {
        try {
            socketClient.connect()
            socketClient.setCurrentUserId(currentUserId)

            /* Messages en temps réel */
            socketClient.setOnMessageReceived { rawMsg ->
                try {
                    Log.d("ChatScreen", "📩 Message websocket reçu (${rawMsg.length} caractères)")

                    // Strips the echo prefix so an echoed frame parses as the same JSON as a
                    // direct one.
                    val cleanMsg = rawMsg.removePrefix("Echo: ").trim()
                    val json = JSONObject(cleanMsg)
                    // toUserId is read as a string and converted, so a missing or non-numeric
                    // value throws and the catch below drops the frame.
                    val toUserId = json.getString("toUserId").toInt()

                    /* on n’affiche que ce qui nous concerne */
                    if (toUserId == currentUserId) {
                        if (privateKey != null) {
                            val decrypted = CryptoHelper.decrypt(json.getString("message"), privateKey)
                            Log.d("ChatScreen", "🔓 message du socket déchiffré")
                            // The timestamp is the local receive time in day/month and
                            // hour'h'minute format, not a time sent by the server.
                            messageList.add(
                                MessageData(
                                    fromUsername = json.getString("fromUserName"),
                                    sentAt = LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd/MM HH'h'mm")),
                                    messageAct = decrypted
                                )
                            )
                        } else {
                            Log.e("ChatScreen", "❌ privateKey manquant → impossible de déchiffrer")
                        }
                    }
                } catch (e: Exception) {
                    // A failure on one frame is only logged: that frame is skipped and the handler
                    // stays registered for later frames.
                    Log.e("ChatScreen", "❌ Erreur déchiffrement : ${e.message}")
                }
            }

            /* Liste des utilisateurs du groupe */
            val usersResult = withContext(Dispatchers.IO) {
                // The network call runs on the IO dispatcher, and its result is stored back on the
                // effect's own context.
                fetchGroupUsers(groupId)
            }
            allUsers.value = usersResult

            /* Messages reçus au démarrage */
            // Replaced, not appended: the ON_RESUME reload may have filled the list already.
            loadMessagesOnResume(messageList, currentUserId, groupId, context)

        } catch (e: Exception) {
            // Any exception stops the remaining steps, so a failed user fetch leaves allUsers
            // empty and also skips the initial load.
            Log.e("ChatScreen", "❌ Erreur init : ${e.message}")
        }
    }

    /* ----------  UI ---------- */
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFF5F5F5))
            .imePadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        TopAppBar(
            title = { Text("Connecté en tant que : $currentUserName") },
            colors = TopAppBarDefaults.mediumTopAppBarColors(
                containerColor = Color(0xFF1976D2),
                titleContentColor = Color.White
            )
        )

        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // weight(1f) lets the list take the remaining height, so the input row stays at the
            // bottom.
            LazyColumn(
                modifier = Modifier.fillMaxWidth().weight(1f),
                state = listState
            ) {
                // A reversed copy is built on each recomposition, and items have no keys, so rows
                // are matched by position. Each row shows the MessageData's string form.
                items(messageList.reversed()) { msg ->
                    Text("$msg")
                }
            }

            Spacer(modifier = Modifier.height(8.dp))

            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // focusRequester is attached through this modifier, and the focus effect runs
                // after the first composition, once it is attached.
                OutlinedTextField(
                    value = messageToSend.value,
                    onValueChange = { messageToSend.value = it },
                    modifier = Modifier
                        .weight(1f)
                        .focusRequester(focusRequester),
                    label = { Text("Message") }
                )
                Spacer(modifier = Modifier.width(8.dp))
                Button(
                    onClick = {
                        if (messageToSend.value.isBlank()) return@Button
                        scope.launch {
                            // The state holders themselves are passed, not their values, so the
                            // callee reads the current users and text when it runs and can change
                            // them.
                            sendMessageToAll(
                                currentUsername = currentUserName.orEmpty(),
                                messageList = messageList,
                                allUsers = allUsers,
                                messageText = messageToSend,
                                socketClient = socketClient,
                                userId = currentUserId,
                                groupId = groupId
                            )
                        }
                    },
                    modifier = Modifier.height(56.dp)
                ) {
                    Text("Envoyer")
                }
            }
        }
    }
}

/**
 * Sends the text as given, with no JSON wrapping or encryption. onSent runs only for non-blank
 * text and only after send returns.
 */
fun sendMessage(
    socketClient: SecureWebSocketClient,
    message: String,
    onSent: () -> Unit
) {
    if (message.isNotBlank()) {
        socketClient.send(message)
        onSent()
    }
}

/*
 * Shows the signed-in user's groups and lets them start a new conversation. The screen reads the
 * user id, name and a JSON array of group ids from private shared preferences. It loads every
 * group concurrently, once, into the groupList state, and renders the result as a scrolling list.
 * A floating button sets showDialog, which opens a dialog that fetches all users and lets some be
 * ticked. Confirming creates a conversation that also includes the current user, then navigates to
 * the new group's chat route.
 */
package com.example.securechat.ui

import android.content.Context
import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavController
import com.example.securechat.network.ApiClient
import com.example.securechat.network.models.GroupData
import com.example.securechat.network.models.UserData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(navController: NavController) {
    val context = LocalContext.current
    var showDialog by remember { mutableStateOf(false) }
    // These values are read again on every recomposition, but the effect below only uses the
    // groupsJson from its first run.
    val prefs = context.getSharedPreferences("secure_prefs", Context.MODE_PRIVATE)

    // récupérer l’ID (Int) et le nom (String)
    val userId = prefs.getInt("user_id", -1)
    // The fallback name covers both a missing key and a null stored value.
    val username = prefs.getString("username", "Moi") ?: "Moi"
    // A missing key gives an empty array, so no requests are made and the list stays empty.
    val groupsJson = prefs.getString("groups", "[]") ?: "[]"

    var groupList by remember { mutableStateOf<List<GroupData>>(emptyList()) }


    // Keyed on Unit, this runs once each time the screen enters composition, so later changes to
    // the stored groups are not reloaded while it stays shown.
    LaunchedEffect(Unit) {
        try {
            // Malformed JSON throws here and is caught at the bottom, leaving groupList empty.
            val jsonArray = JSONArray(groupsJson)
            Log.d("HomeScreen", "jsonArray : " + jsonArray)

            val parsedGroups = mutableListOf<GroupData>()
            val groupIds = mutableListOf<Int>()

            for (i in 0 until jsonArray.length()) {
                val item = jsonArray.get(i)
                // Only entries the parser returns as Int are kept; for example, [3,"4"] keeps 3
                // and logs "4" because it is a String.
                if (item is Int) {
                    groupIds.add(item)
                } else {
                    Log.w("HomeScreen", "Élément inattendu dans groupsJson : $item")
                }
            }

            // 🔁 Lancer les requêtes en parallèle
            val groupsData = groupIds.map { groupId ->
                async(Dispatchers.IO) {
                    // Each id gets its own IO coroutine; awaitAll returns results in the same
                    // order as groupIds.
                    loadGroup(groupId)
                }
            }.awaitAll()

            // 👉 Ajouter uniquement les groupes non nuls
            parsedGroups.addAll(groupsData.filterNotNull())

            // 🔄 Mettre à jour la liste de groupes
            groupList = parsedGroups

            Log.d("HomeScreen", "parsedGroups, $parsedGroups")

        } catch (e: Exception) {
            // Any exception thrown inside the try block lands here and is only logged, so
            // groupList stays empty.
            Log.e("HomeScreen", "Erreur parsing groupsJson", e)
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                // on passe juste le nom
                title = { HomeScreenTitle(username) },
                colors = TopAppBarDefaults.mediumTopAppBarColors(
                    containerColor = Color(0xFF1976D2),
                    titleContentColor = Color.White
                )
            )
        },
        floatingActionButton = {
            FloatingActionButton(onClick = { showDialog = true }) {
                FabIcon()
            }
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0xFFF5F5F5))
                .padding(padding)
        ) {

            // weight(1f) lets the list fill the height left in the Column.
            LazyColumn(modifier = Modifier.fillMaxWidth().weight(1f)) {
                // The list is shown reversed, so stored ids [1,2,3] display as groups 3, 2, 1,
                // with the last stored first.
                items(groupList.reversed()) { group ->
                    groupItem(group, navController)
                }
            }
        }
    }

    // The dialog is composed outside the Scaffold and only while showDialog is true.
    if (showDialog) {
        // on passe l’ID au dialogue
        CreateConversationDialog(
            userId,
            onDismiss = { showDialog = false },
            onConversationCreated = { selectedUsers, newGroupId ->
                showDialog = false
                navController.navigate("chat/group/$newGroupId")

            }
        )
    }
}

/**
 * Shows every other user as a checkbox row and builds the member id list for a new conversation.
 * The selected users and the new group id are passed back through onConversationCreated.
 */
@Composable
fun CreateConversationDialog(
    userId: Int,
    onDismiss: () -> Unit,
    onConversationCreated: (List<UserData>, Int) -> Unit // ✅ Passe aussi le group_id
) {
    var users by remember { mutableStateOf<List<UserData>>(emptyList()) }
    // A Set keeps each ticked user once; membership depends on UserData equality.
    var selected by remember { mutableStateOf(setOf<UserData>()) }

    LaunchedEffect(Unit) {
        // Users are fetched once on IO; until the list is non-empty the spinner below is shown.
        users = withContext(Dispatchers.IO) { ApiClient.getAllUserData() }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = {
                    val ids: MutableList<Int> = selected
                        .map { it.id }
                        .toMutableList()
                    if (userId != -1) ids.add(userId)
                    CoroutineScope(Dispatchers.IO).launch {
                        // With users 4 and 7 ticked and userId 2, ids is [4,7,2]; a -1 id is left
                        // out. This scope is not tied to the composition, so the request continues
                        // even if the dialog is dismissed.
                        createConversation(ids, onConversationCreated, selected)
                    }
                },
                enabled = selected.isNotEmpty()
            ) { CreateButtonText() }
        },
        dismissButton = {
            Button(onClick = onDismiss) { CancelText() }
        },
        title = { DialogTitle() },
        text = {

            if (users.isEmpty()) {
                CircularProgressIndicator()
            } else {
                Column {
                    // The current user is hidden here because their id is added automatically on
                    // confirm.
                    users.filter { it.id != userId }.forEach { user ->
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Checkbox(
                                checked = user in selected,
                                onCheckedChange = { checked ->
                                    selected = if (checked) selected + user else selected - user
                                }
                            )
                            Text(user.username)
                        }
                    }
                }
            }
        }
    )
}

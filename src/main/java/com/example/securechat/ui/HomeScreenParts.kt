/*
 * Holds the small pieces of the home screen. A suspend loader turns a group id into a GroupData,
 * and a clickable row opens that group's chat route. Fixed text and icon composables serve the
 * screen and its new-conversation dialog. A suspend step creates a group on the server and passes
 * the result to a callback. That step switches to Dispatchers.Main only to run the callback,
 * because the callback navigates.
 */
package com.example.securechat.ui

import android.util.Log
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.example.securechat.R
import com.example.securechat.network.ApiClient
import com.example.securechat.network.models.GroupData
import com.example.securechat.network.models.UserData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Charge un groupe : ses membres viennent du serveur, null si aucun n'est revenu.
 */
suspend fun loadGroup(groupId: Int): GroupData? {
    val users = fetchGroupUsers(groupId)
    Log.d("HomeScreen", "👥 Groupe $groupId : ${users.size} membres")
    // An empty member list gives null rather than a GroupData with no users, so no blank row can
    // be built from it.
    return if (users.isEmpty()) null else GroupData(groupId, users)
}

@Composable
fun groupItem(group: GroupData, navController: NavController) {
    // The label joins usernames in list order, e.g. "alice, bob, carol", and the tests click on
    // that text. The click path matches the chat route that MainActivity declares.
    Text(
        text = group.users.joinToString(", ") { it.username },
        modifier = Modifier
            .fillMaxWidth()
            .clickable { navController.navigate("chat/group/${group.id}") }
            .padding(16.dp)
    )
}

@Composable
fun HomeScreenTitle(username: String) {
    Text("Conversations de $username")
}

@Composable
fun FabIcon() {
    Image(painterResource(R.mipmap.ic_message), contentDescription = "Nouvelle conversation")
}

@Composable
fun CreateButtonText() {
    Text("Créer")
}

@Composable
fun CancelText() {
    Text("Annuler")
}

@Composable
fun DialogTitle() {
    Text("Nouvelle conversation")
}

/**
 * Crée le groupe sur le serveur puis, avec son id, appelle onConversationCreated sur le thread
 * principal (il navigue).
 */
suspend fun createConversation(
    ids: List<Int>,
    onConversationCreated: (List<UserData>, Int) -> Unit,
    selected: Set<UserData>
) {
    val groupId = ApiClient.createGroup(ids)
    Log.d("HomeScreen", "🆕 Groupe créé avec $ids : $groupId")
    // A null id skips the callback entirely, so nothing navigates and the dialog's caller gets no
    // signal.
    if (groupId != null) {
        withContext(Dispatchers.Main) { onConversationCreated(selected.toList(), groupId) }
    }
}

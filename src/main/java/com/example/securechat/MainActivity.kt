/*
 * Builds the app's whole navigation in one Compose NavHost. Login comes first. Registration is
 * pushed on top of login and popped when done. Home follows a successful login. Each group gets a
 * chat route that carries its id as an Int path argument, so "chat/group/3" gives groupId 3;
 * groupItem in HomeScreenParts builds that path when a row is clicked.
 */
package com.example.securechat

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.remember
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.example.securechat.network.ApiClient
import com.example.securechat.network.SecureWebSocketClient
import com.example.securechat.ui.ChatScreen
import com.example.securechat.ui.HomeScreen
import com.example.securechat.ui.LoginScreen
import com.example.securechat.ui.RegisterScreen

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            val navController = rememberNavController()
            NavHost(navController, startDestination = "login") {
                composable("login") {
                    LoginScreen(
                        onLoginSuccess = { navController.navigate("home") },
                        onGoToRegister = { navController.navigate("register") }
                    )
                }
                composable("register") {
                    // Popping returns to the login entry, which stayed under register because
                    // register was reached with navigate.
                    RegisterScreen(onRegistered = { navController.popBackStack() })
                }
                composable("home") {
                    HomeScreen(navController)
                }
                composable(
                    "chat/group/{groupId}",
                    arguments = listOf(navArgument("groupId") { type = NavType.IntType })
                ) { entry ->
                    // Un client par conversation ouverte : setOnMessageReceived ne garde que son premier callback
                    val socketClient = remember { SecureWebSocketClient("${ApiClient.SERVER_URL}/ws") }
                    // getInt reads the value that NavType.IntType parsed from the route path.
                    ChatScreen(socketClient, entry.arguments!!.getInt("groupId"))
                }
            }
        }
    }
}

/*
 * Compose effect result that closes the secure WebSocket client and logs the closure when the
 * effect is disposed.
 */
package com.example.securechat.ui

import android.util.Log
import androidx.compose.runtime.DisposableEffectResult
import com.example.securechat.network.SecureWebSocketClient

class SocketCloseDisposable(
    private val socketClient: SecureWebSocketClient
) : DisposableEffectResult {
    override fun dispose() {
        socketClient.close()
        Log.d("ChatScreen", "🔌 WebSocket fermé")
    }
}

/*
 * Launches MainActivity against ChatServerStub and prints every text on the first screen. The
 * unmerged tree keeps each text node separate, so each prints on its own line.
 */
package com.example.securechat

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasText
import org.junit.Test

/** The start (README), not a test: MainActivity against the stand-in server, its screen's text printed. */
class StartApp : AppTest() {
    @Test
    fun start() {
        app.waitForIdle()
        println("📱 Écran affiché :")
        app.onAllNodes(hasText("", substring = true), useUnmergedTree = true).fetchSemanticsNodes()
            .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }
            .forEach { println(it) }
    }
}

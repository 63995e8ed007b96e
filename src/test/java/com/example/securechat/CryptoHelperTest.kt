/*
 * Checks CryptoHelper's round trip. Text encrypted to a public key, emoji included, comes back
 * with the matching private key. Another pair's private key throws, and malformed input throws
 * IllegalArgumentException.
 */
package com.example.securechat

import com.example.securechat.network.CryptoHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CryptoHelperTest {
    @Test
    fun decryptGivesTheTextBackOnlyWithTheRecipientsKey() {
        val (publicKeyHex, privateKeyHex) = CryptoHelper.generateKeyPairHex()
        val encrypted = CryptoHelper.encrypt("Bonjour 🔐", publicKeyHex)
        assertEquals("Bonjour 🔐", CryptoHelper.decrypt(encrypted, privateKeyHex))

        val otherPrivateKeyHex = CryptoHelper.generateKeyPairHex().second
        assertThrows(Exception::class.java) { CryptoHelper.decrypt(encrypted, otherPrivateKeyHex) }
        assertThrows(IllegalArgumentException::class.java) { CryptoHelper.decrypt("abc:def", privateKeyHex) }
    }
}

/*
 * Encrypts chat text for one recipient and decrypts it on the other side. encrypt makes a fresh EC
 * key pair on CURVE, runs ECDH against the recipient's public key, keeps part of the secret as an
 * AES key, and seals the UTF-8 text with AES-GCM. decrypt repeats the ECDH from the recipient's
 * private key and the ephemeral public key carried in the message, which yields the same secret.
 * Keys travel as lowercase hex of their X.509 (public) or PKCS#8 (private) encodings, so both ends
 * must agree on CURVE and AES_MODE.
 */
package com.example.securechat.network

import android.util.Base64
import android.util.Log
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.spec.ECGenParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

object CryptoHelper {
    /**
     * Chiffre un message en clair en utilisant la clé publique ECDH du destinataire.
     *
     * @param message Message en clair à chiffrer
     * @param recipientPublicKeyHex Clé publique ECDH du destinataire au format hexadécimal
     * @return Chaîne chiffrée au format [clé pub éphémère hex]:[IV base64]:[texte chiffré base64]
     */
    fun encrypt(message: String, recipientPublicKeyHex: String): String {
        val messageBytes = message.toByteArray(Charsets.UTF_8)
        val recipientPublicKey = hexToPublicKey(recipientPublicKeyHex)
        val keyPairGen = KeyPairGenerator.getInstance("EC")
        keyPairGen.initialize(ECGenParameterSpec(CURVE))
        // A new ephemeral pair is made on every call, so two encryptions of the same text to the
        // same recipient give different keys and ciphertexts. Only its public half goes into the
        // output.
        val ephemeralKeyPair = keyPairGen.generateKeyPair()
        val keyAgreement = KeyAgreement.getInstance("ECDH")
        keyAgreement.init(ephemeralKeyPair.private)
        keyAgreement.doPhase(recipientPublicKey, true)
        val sharedSecret = keyAgreement.generateSecret()

        // ECDH on this curve gives a 32-byte secret. copyOf(16) keeps the first 16 bytes as an
        // AES-128 key, and decrypt must cut it the same way to reach the same key.
        val aesKey = SecretKeySpec(sharedSecret.copyOf(16), "AES")
        // GCM needs a distinct IV for each use of a key, so a fresh random 12-byte IV is drawn per
        // message and sent with the ciphertext.
        val iv = ByteArray(12).apply { SecureRandom().nextBytes(this) }
        val cipher = Cipher.getInstance(AES_MODE)
        cipher.init(Cipher.ENCRYPT_MODE, aesKey, GCMParameterSpec(128, iv))
        // The result holds the encrypted bytes followed by the 128-bit tag, so it is 16 bytes
        // longer than the input; for example, 5 bytes of text give 21.
        val cipherText = cipher.doFinal(messageBytes)
        Log.d("TAG", "🔒 Message chiffré avec AES-GCM")

        val ephemeralPubKeyHex = publicKeyToHex(ephemeralKeyPair.public)
        // Hex and NO_WRAP Base64 never contain ':', so decrypt can split the result into exactly
        // three fields.
        return "$ephemeralPubKeyHex:${Base64.encodeToString(iv, Base64.NO_WRAP)}:${Base64.encodeToString(cipherText, Base64.NO_WRAP)}"
    }

    /**
     * Déchiffre un message chiffré avec ECDH + AES-GCM.
     *
     * @param encryptedData Format attendu : [clé pub éphémère hex]:[IV base64]:[tag+texte chiffré base64]
     * @param privateKeyHex Clé privée de destination au format hexadécimal
     * @return Message en clair
     * @throws IllegalArgumentException en cas d'erreur de format
     */
    fun decrypt(encryptedData: String, privateKeyHex: String): String {
        // Splitting on ':' must give exactly the three fields written by encrypt. A missing or
        // extra separator is rejected before any key work.
        val parts = encryptedData.split(":")
        if (parts.size != 3) throw IllegalArgumentException("❌ Format invalide")

        val ephemeralPublicKeyHex = parts[0]
        val iv = Base64.decode(parts[1], Base64.NO_WRAP)
        val cipherText = Base64.decode(parts[2], Base64.NO_WRAP)

        val ephemeralPublicKey = hexToPublicKey(ephemeralPublicKeyHex)
        // This must be the private key whose public half was given to encrypt. Another key still
        // yields a secret, but not the matching one.
        val privateKey = hexToPrivateKey(privateKeyHex)

        val keyAgreement = KeyAgreement.getInstance("ECDH")
        keyAgreement.init(privateKey)
        keyAgreement.doPhase(ephemeralPublicKey, true)
        val sharedSecret = keyAgreement.generateSecret()

        val aesKey = SecretKeySpec(sharedSecret.copyOf(16), "AES")
        Log.d("TAG", "🤝 Secret partagé dérivé pour AES $aesKey")

        val cipher = Cipher.getInstance(AES_MODE)
        cipher.init(Cipher.DECRYPT_MODE, aesKey, GCMParameterSpec(128, iv))
        // doFinal checks the GCM tag before returning bytes. A wrong key, or an altered IV or
        // ciphertext, makes it throw instead.
        val decryptedBytes = cipher.doFinal(cipherText)
        Log.d("TAG", "✅ Déchiffrement réussi decryptedBytes $decryptedBytes")

        return String(decryptedBytes, Charsets.UTF_8)
    }

    /**
     * Convertit une clé publique hexadécimale en objet PublicKey.
     *
     * @param hex Clé publique au format hexadécimal
     * @return PublicKey correspondante
     */
    private fun hexToPublicKey(hex: String): PublicKey {
        val bytes = hexStringToByteArray(hex)
        val keySpec = X509EncodedKeySpec(bytes)
        return KeyFactory.getInstance("EC").generatePublic(keySpec)
    }

    /**
     * Convertit une clé privée hexadécimale en objet PrivateKey.
     *
     * @param hex Clé privée au format hexadécimal
     * @return PrivateKey correspondante
     */
    private fun hexToPrivateKey(hex: String): PrivateKey {
        val bytes = hexStringToByteArray(hex)
        val keySpec = PKCS8EncodedKeySpec(bytes)
        return KeyFactory.getInstance("EC").generatePrivate(keySpec)
    }

    /**
     * Convertit une clé publique en format hexadécimal.
     *
     * @param pubKey Clé publique à convertir
     * @return Représentation hexadécimale de la clé publique
     */
    private fun publicKeyToHex(pubKey: PublicKey): String {
        return byteArrayToHex(pubKey.encoded)
    }

    /**
     * Génère une paire de clés EC sur la courbe de l'application.
     *
     * @return Clé publique (X.509) et clé privée (PKCS#8), chacune au format hexadécimal
     */
    fun generateKeyPairHex(): Pair<String, String> {
        val keyPairGen = KeyPairGenerator.getInstance("EC")
        keyPairGen.initialize(ECGenParameterSpec(CURVE))
        val keyPair = keyPairGen.generateKeyPair()
        // The first element is the public hex that senders pass to encrypt. The second is the
        // private hex that the owner passes to decrypt.
        return publicKeyToHex(keyPair.public) to byteArrayToHex(keyPair.private.encoded)
    }

    /**
     * Convertit une chaîne hexadécimale en tableau de bytes.
     *
     * @param s Chaîne hexadécimale
     * @return Tableau de bytes correspondant
     */
    private fun hexStringToByteArray(s: String): ByteArray {
        val len = s.length
        // Expects an even number of hex digits, and each pair becomes one byte. For example, "0a"
        // gives (0 shl 4) + 10 = 10, and "ff" gives 255, which toByte stores as -1.
        val data = ByteArray(len / 2)
        var i = 0
        while (i < len) {
            data[i / 2] = ((Character.digit(s[i], 16) shl 4) + Character.digit(s[i + 1], 16)).toByte()
            i += 2
        }
        return data
    }


    /**
     * Convertit un tableau de bytes en chaîne hexadécimale.
     *
     * @param bytes Tableau de bytes à convertir
     * @return Représentation hexadécimale du tableau
     */
    private fun byteArrayToHex(bytes: ByteArray): String {
        // Each byte becomes two zero-padded lowercase digits, so -1 gives "ff" and 10 gives "0a",
        // the inverse of hexStringToByteArray.
        return bytes.joinToString("") { "%02x".format(it) }
    }

    /**
     * Both peers must generate and parse keys on this same named curve for the ECDH step to work.
     */
    private const val CURVE = "secp256r1"
    private const val AES_MODE = "AES/GCM/NoPadding"
}

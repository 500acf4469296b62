package money.abe.sitekeeper

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.security.keystore.StrongBoxUnavailableException
import android.util.AtomicFile
import android.util.Base64

import java.io.File

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

import java.security.KeyStore

import org.json.JSONObject

/**
 * The site root key, stored as AES-GCM ciphertext on disk with the wrapping
 * key sealed in the Keystore (StrongBox where available, otherwise the
 * default backing).
 *
 * While `enabled` is false every write is refused and whatever was left
 * behind is swept.
 */
object DeviceRoot {

    data class Opened(val root: ByteArray, val wallet: String)

    /**
     * This module's build flag: while it is false, keep and load take the purge path and wallet
     * returns null.
     */
    val enabled: Boolean
        get() = BuildConfig.DEVICE_ROOT

    private const val ALIAS = "abe.siteRoot.v1"
    private const val FILE = "abe-site-root.json"

    /**
     * noBackupFilesDir keeps the blob out of backups. A restored copy would have no matching
     * Keystore key anyway.
     */
    private fun file(ctx: Context) = AtomicFile(File(ctx.noBackupFilesDir, FILE))

    private fun keyStore() = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    // Binds the ciphertext to its wallet, so the stored wallet cannot be
    // swapped without decryption failing.
    private fun aad(wallet: String) = "abe-device-root:$wallet".toByteArray()

    private fun newKeySpec(strongBox: Boolean): KeyGenParameterSpec {
        val b = KeyGenParameterSpec.Builder(
            ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .setRandomizedEncryptionRequired(true)
            // No prompt and no biometric gate.
            .setUserAuthenticationRequired(false)
        // Requesting StrongBox can fail with StrongBoxUnavailableException, which newKey answers
        // by retrying with the default backing.
        if (strongBox) b.setIsStrongBoxBacked(true)
        return b.build()
    }

    private fun newKey(): SecretKey {
        val gen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        return try {
            gen.init(newKeySpec(strongBox = true))
            gen.generateKey()
        } catch (_: StrongBoxUnavailableException) {
            gen.init(newKeySpec(strongBox = false))
            gen.generateKey()
        }
    }

    @Synchronized
    fun keep(ctx: Context, root: ByteArray, wallet: String) {
        // This check runs before the enabled test, so a root that isn't 32 bytes throws even while
        // storing is off.
        require(root.size == 32) { "bad root" }
        if (!enabled) {
            purge(ctx)
            return
        }
        // A fresh wrapping key replaces any earlier one.
        keyStore().deleteEntry(ALIAS)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // Randomized encryption is required, so the Keystore picks the IV here and it is read back
        // from cipher.iv for storage.
        cipher.init(Cipher.ENCRYPT_MODE, newKey())
        cipher.updateAAD(aad(wallet))
        val blob = JSONObject()
            .put("v", 1)
            .put("wallet", wallet)
            .put("iv", Base64.encodeToString(cipher.iv, Base64.NO_WRAP))
            .put("ct", Base64.encodeToString(cipher.doFinal(root), Base64.NO_WRAP))
            .put("at", System.currentTimeMillis())

        val af = file(ctx)
        // AtomicFile lets readers see either the old file or the whole new one. failWrite discards
        // the partial copy.
        val stream = af.startWrite()
        try {
            stream.write(blob.toString().toByteArray())
            af.finishWrite(stream)
        } catch (e: Exception) {
            af.failWrite(stream)
            throw e
        }
    }

    /**
     * A missing file, an unreadable file and malformed JSON all count as nothing saved.
     */
    private fun saved(ctx: Context): JSONObject? = try {
        JSONObject(String(file(ctx).readFully()))
    } catch (_: Exception) {
        null
    }

    /**
     * The wallet the saved root belongs to, read from the disk without using
     * the key (and checked against the keystore).
     */
    fun wallet(ctx: Context): String? {
        if (!enabled) return null
        val blob = saved(ctx) ?: return null
        // optString gives "" for a missing field, which counts as no wallet.
        val wallet = blob.optString("wallet").takeIf { it.isNotEmpty() } ?: return null
        return if (keyStore().containsAlias(ALIAS)) wallet else null
    }

    @Synchronized
    fun load(ctx: Context): Opened? {
        if (!enabled) { purge(ctx); return null }
        val blob = saved(ctx) ?: return null
        val key = keyStore().getKey(ALIAS, null) as? SecretKey
        if (key == null) {
            // Wrapping key gone, ciphertext is dead weight. Make it gone too.
            drop(ctx)
            return null
        }
        return try {
            val wallet = blob.getString("wallet")
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(
                Cipher.DECRYPT_MODE,
                key,
                GCMParameterSpec(128, Base64.decode(blob.getString("iv"), Base64.NO_WRAP)),
            )
            cipher.updateAAD(aad(wallet))
            val root = cipher.doFinal(Base64.decode(blob.getString("ct"), Base64.NO_WRAP))
            if (root.size != 32) null else Opened(root, wallet)
        } catch (_: Exception) {
            // Any failure, including a swapped wallet breaking the AAD, clears both the file and
            // the key.
            drop(ctx)
            null
        }
    }

    /** Drops whatever is kept while the keeper is disabled. */
    @Synchronized
    fun purge(ctx: Context) {
        // Does nothing while enabled; use drop to clear unconditionally.
        if (!enabled) drop(ctx)
    }

    /**
     * Whether anything is being kept here, without using the key.
     */
    fun present(ctx: Context): Boolean =
        File(ctx.noBackupFilesDir, FILE).exists() ||
            try {
                // Keystore errors count as nothing kept, so only the file decides then.
                keyStore().containsAlias(ALIAS)
            } catch (_: Exception) {
                false
            }

    @Synchronized
    fun drop(ctx: Context) {
        file(ctx).delete()
        try {
            // The file is already gone; a Keystore error here is ignored.
            keyStore().deleteEntry(ALIAS)
        } catch (_: Exception) {
        }
    }
}

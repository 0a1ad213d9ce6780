/*
 * Keeps the gateway's state in private shared preferences and stores the device registration as a
 * JSON record encrypted with an AES-GCM key held in the Android keystore. Readers expose the
 * phone, chosen SIM and flags, and ready() combines them with the current default SMS subscription
 * and SMS permissions. Both credentials() and saveCredentials() call key(), which creates the key
 * on first use, so either can run first. credentials() returns null until saveCredentials() has
 * committed a record.
 */
package ph.elrorio.app.gateway

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONObject

class GatewaySettings(val context: Context) {
    val prefs = context.getSharedPreferences("gateway-pilot", Context.MODE_PRIVATE)
    val phone get() = prefs.getString("phone", "") ?: ""
    /**
     * -1 means no SIM has been chosen, and ready() rejects any negative value.
     */
    val sim get() = prefs.getInt("sim", -1)
    val enabled get() = prefs.getBoolean("enabled", false)
    val native get() = prefs.getBoolean("builtIn", false)
    /**
     * The stop flag is keyed by the stored phone number, so changing the phone reads a different
     * flag.
     */
    val stopped get() = prefs.getBoolean("stop:$phone", false)
    fun permitted(permission: String) = context.checkSelfPermission(permission) ==
        PackageManager.PERMISSION_GRANTED
    fun defaultSim() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        SubscriptionManager.getDefaultSmsSubscriptionId() else
        SmsManager.getDefault().subscriptionId
    /**
     * If the default SMS SIM changes after selection, for example stored 2 while the default is
     * now 1, ready() turns false until the user selects again.
     */
    fun ready() = enabled && sim >= 0 && sim == defaultSim() &&
        permitted(Manifest.permission.SEND_SMS) && permitted(Manifest.permission.RECEIVE_SMS)
    private fun key(): SecretKey {
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (store.getKey("elrorio-pilot-relay", null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        generator.init(KeyGenParameterSpec.Builder("elrorio-pilot-relay",
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).build())
        return generator.generateKey()
    }
    // The registration is stored as base64 IV and base64 ciphertext joined by a dot.
    fun credentials(): JSONObject? {
        val sealed = prefs.getString("registration", null)?.split(".") ?: return null
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // The 128-bit tag length matches the keystore GCM default used when encrypting, and
        // doFinal checks the tag, so an altered stored value throws instead of returning changed
        // JSON.
        cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, Base64.decode(sealed[0], Base64.NO_WRAP)))
        return JSONObject(cipher.doFinal(Base64.decode(sealed[1], Base64.NO_WRAP)).toString(Charsets.UTF_8))
    }
    fun saveCredentials(record: JSONObject) {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is passed, so the cipher picks a fresh random one; it is read back from cipher.iv
        // and stored next to the ciphertext.
        cipher.init(Cipher.ENCRYPT_MODE, key())
        val payload = cipher.doFinal(record.toString().toByteArray(Charsets.UTF_8))
        val sealed = listOf(cipher.iv, payload).joinToString(".") { Base64.encodeToString(it, Base64.NO_WRAP) }
        // commit() writes synchronously and returns false on failure, and check turns that into an
        // IllegalStateException so callers never continue as if the record were saved.
        check(prefs.edit().putString("registration", sealed).commit())
    }
}

package expo.modules.vanishattestation

import android.util.Base64
import com.google.android.play.core.integrity.IntegrityManagerFactory
import com.google.android.play.core.integrity.IntegrityTokenRequest
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.security.MessageDigest

/**
 * Expo module that surfaces Play Integrity tokens to JS through
 * `VanishAttestation.requestHardwareAttestation(nonce)`.
 *
 * The token is not verified locally; the result is resolved as
 * `{ token, platform: 'android' }`.
 *
 * The Google Cloud project number is read from the
 * `vanish.GOOGLE_CLOUD_PROJECT_NUMBER` Android manifest metadata. When it
 * is missing, the call is rejected with `ERR_CONFIG_MISSING`.
 */
class VanishAttestationModule : Module() {
  /**
   * Resolve the Google Cloud project number from the Android manifest
   * metadata. Returns 0 if not present or on any error (caller rejects).
   */
  private fun getCloudProjectNumber(): Long {
    return try {
      val ctx = appContext.reactContext ?: return 0L
      val info = ctx.packageManager.getApplicationInfo(
        ctx.packageName,
        android.content.pm.PackageManager.GET_META_DATA,
      )
      // The number is kept as a string, since a 12-digit number loses precision as a float.
      // A missing or unparsable value returns 0, which the caller turns into a typed error.
      info.metaData?.getString("vanish.GOOGLE_CLOUD_PROJECT_NUMBER")?.toLongOrNull() ?: 0L
    } catch (e: Exception) {
      // Any lookup failure, such as an unknown package name, becomes the 0 sentinel.
      0L
    }
  }

  override fun definition() = ModuleDefinition {
    Name("VanishAttestation")

    AsyncFunction("requestHardwareAttestation") { nonce: String, promise: Promise ->
      val ctx = appContext.reactContext
      if (ctx == null) {
        promise.reject(
          "ERR_NO_CONTEXT",
          "React context unavailable",
          null,
        )
        return@AsyncFunction
      }

      val cloudProjectNumber = getCloudProjectNumber()
      // Zero doubles as the not-configured marker, so a project number of 0 can never be sent.
      if (cloudProjectNumber == 0L) {
        promise.reject(
          "ERR_CONFIG_MISSING",
          "vanish.GOOGLE_CLOUD_PROJECT_NUMBER metadata is not set in AndroidManifest.xml. " +
            "Add it via EAS secrets and app.json extra.",
          null,
        )
        return@AsyncFunction
      }

      // The request nonce is the SHA-256 of the given nonce, Base64-encoded
      // without line wraps.
      val nonceBytes = nonce.toByteArray(Charsets.UTF_8)
      // SHA-256 always yields 32 bytes, so any nonce, even an empty one, becomes a 44-character
      // string ending in one '=' pad. A verifier must hash the original nonce the same way.
      val nonceB64 = Base64.encodeToString(
        MessageDigest.getInstance("SHA-256").digest(nonceBytes),
        Base64.NO_WRAP,
      )

      // Only synchronous failures, such as creating the manager or building the request, reach the
      // catch below. A failed request arrives through the failure listener.
      try {
        val integrityManager = IntegrityManagerFactory.create(ctx)
        val request = IntegrityTokenRequest.builder()
          .setNonce(nonceB64)
          .setCloudProjectNumber(cloudProjectNumber)
          .build()

        // The promise settles later, from whichever listener fires, after this block has returned.
        integrityManager.requestIntegrityToken(request)
          .addOnSuccessListener { response ->
            val token = response.token()
            promise.resolve(
              mapOf(
                "token" to token,
                "platform" to "android",
              ),
            )
          }
          .addOnFailureListener { e ->
            promise.reject(
              "ERR_PLAY_INTEGRITY",
              "Play Integrity token request failed: ${e.message}",
              e,
            )
          }
      } catch (e: Exception) {
        promise.reject(
          "ERR_PLAY_INTEGRITY",
          "Play Integrity unavailable: ${e.message}",
          e,
        )
      }
    }
  }
}

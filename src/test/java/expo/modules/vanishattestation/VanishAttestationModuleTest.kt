/*
 * Robolectric tests for the VanishAttestation module, called through the app's Expo proxy as JS
 * would call it. One test traces the token back to the manifest's project number and a Base64
 * SHA-256 of the nonce. The other changes the manifest metadata and the app context to reach each
 * rejection code.
 */
package expo.modules.vanishattestation

import app.vanish.messenger.MainActivity
import app.vanish.messenger.call
import app.vanish.messenger.launch
import expo.modules.NativeModulesProxy
import expo.modules.kotlin.AppContext
import java.security.MessageDigest
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VanishAttestationModuleTest {
  private val key = "vanish.GOOGLE_CLOUD_PROJECT_NUMBER"

  private fun MainActivity.attest(nonce: String) =
      call("VanishAttestation", "requestHardwareAttestation", nonce)

  /**
   * Returns the package's live metadata Bundle, so an edit takes effect on the next attest call
   * without relaunching.
   */
  private fun MainActivity.metaData() =
      shadowOf(packageManager).getInternalMutablePackageInfo(packageName).applicationInfo!!.metaData

  @Test
  fun resolvesThePlayIntegrityTokenForTheManifestProjectAndHashedNonce() {
    val activity = launch()
    val first = activity.attest("n-1")
    val token = (first.value as Map<*, *>)["token"] as String
    val hashed = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest("n-1".toByteArray()))
    assertEquals(mapOf("token" to token, "platform" to "android"), first.value)
    // Url-decoding gives the package, project 123456789012 from the manifest and the hashed nonce,
    // joined by colons; a different nonce yields a different token.
    assertEquals("app.vanish.messenger:123456789012:$hashed", String(Base64.getUrlDecoder().decode(token)))
    assertNotEquals(token, (activity.attest("n-2").value as Map<*, *>)["token"])
  }

  @Test
  fun rejectsWhenTheProjectIsMissingOrInvalidOrThereIsNoContext() {
    val activity = launch()
    // -5 parses as a number but is not positive, so the integrity request fails instead of the
    // config check.
    activity.metaData().putString(key, "-5")
    assertEquals("ERR_PLAY_INTEGRITY", activity.attest("n").code)
    activity.metaData().remove(key)
    assertEquals("ERR_CONFIG_MISSING", activity.attest("n").code)
    // An AppContext with no React context builds the module outside the activity, which yields the
    // no-context rejection.
    val noContext = NativeModulesProxy(AppContext(null), listOf(VanishAttestationModule()))
    assertEquals("ERR_NO_CONTEXT", noContext.call("VanishAttestation", "requestHardwareAttestation", "n").code)
  }
}

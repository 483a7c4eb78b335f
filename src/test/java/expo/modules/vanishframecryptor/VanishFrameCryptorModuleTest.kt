/*
 * Robolectric tests for the VanishFrameCryptor module, which attaches AES-GCM frame cryptors to
 * the senders and receivers of a peer connection that react-native-webrtc keeps by pcId. Each test
 * starts with connection 7 holding a track-less sender, sender "out" and receiver "in". It then
 * calls the module's async functions by name and reads the settled promise and the cryptors left
 * on the tracks.
 */
package expo.modules.vanishframecryptor

import app.vanish.messenger.MainActivity
import app.vanish.messenger.call
import app.vanish.messenger.launch
import app.vanish.messenger.reactContext
import com.oney.WebRTCModule.PeerConnectionObserver
import com.oney.WebRTCModule.WebRTCModule
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.webrtc.FrameCryptor
import org.webrtc.FrameCryptorAlgorithm
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.RtpReceiver
import org.webrtc.RtpSender

@RunWith(RobolectricTestRunner::class)
class VanishFrameCryptorModuleTest {
  /**
   * JUnit makes a new instance per test, so each test gets its own activity, connection and
   * unkeyed tracks.
   */
  private val activity: MainActivity = launch()
  private val sender = RtpSender(MediaStreamTrack("out"))
  private val receiver = RtpReceiver(MediaStreamTrack("in"))

  init {
    // As react-native-webrtc does when JS makes a peer connection; a sender with no track comes first.
    activity.reactContext.getNativeModule(WebRTCModule::class.java)!!.mPeerConnections[7] =
        PeerConnectionObserver(PeerConnection(listOf(RtpSender(null), sender), listOf(receiver)))
  }

  private fun call(function: String, vararg args: String) = activity.call("VanishFrameCryptor", function, *args)

  /**
   * The key is looked up under the track id as participant and key index 0.
   */
  private fun assertKeyed(cryptor: FrameCryptor?, trackId: String, key: ByteArray) {
    assertSame(FrameCryptorAlgorithm.AES_GCM, cryptor!!.algorithm)
    assertTrue(cryptor.isEnabled)
    assertArrayEquals(key, cryptor.keyProvider.keys[trackId to 0])
  }

  @Test
  fun enableSenderEncryptionKeysTheMatchingSender() {
    assertEquals(1, call("enableSenderEncryption", "7", "out", "0aff").times)
    // Hex "0aff" decodes to 0x0a = 10 and 0xff, which is -1 as a signed byte.
    assertKeyed(sender.frameCryptor, "out", byteArrayOf(10, -1))
    assertNull(receiver.frameCryptor)
  }

  @Test
  fun enableReceiverDecryptionKeysTheMatchingReceiver() {
    call("enableReceiverDecryption", "7", "in", "0aff")
    assertKeyed(receiver.frameCryptor, "in", byteArrayOf(10, -1))
    assertNull(sender.frameCryptor)
  }

  @Test
  fun updateKeySwapsTheKeyOfTheTracksCryptor() {
    call("enableSenderEncryption", "7", "out", "0aff")
    val cryptor = sender.frameCryptor
    // times is 1, so the promise settled exactly once; the key is rewritten in place and the same
    // cryptor stays on the sender.
    assertEquals(1, call("updateKey", "7", "out", "1234").times)
    assertSame(cryptor, sender.frameCryptor)
    assertKeyed(cryptor, "out", byteArrayOf(0x12, 0x34))
  }

  @Test
  fun destroyCryptorDetachesTheConnectionsCryptors() {
    call("enableSenderEncryption", "7", "out", "0aff")
    call("enableReceiverDecryption", "7", "in", "0aff")
    assertEquals(1, call("destroyCryptor", "7").times)
    assertNull(sender.frameCryptor)
    assertNull(receiver.frameCryptor)
    // After destroy the sender has no cryptor, so updateKey has nothing to rekey; destroying
    // unknown pcId 8 still resolves.
    assertEquals("ERR_TRACK_NOT_FOUND", call("updateKey", "7", "out", "00").code)
    assertEquals(1, call("destroyCryptor", "8").times)
  }

  @Test
  fun rejectsUnknownConnectionsAndTracksAndBadKeys() {
    assertEquals("ERR_PC_NOT_FOUND", call("enableSenderEncryption", "8", "out", "00").code)
    // A non-numeric pcId gets the same code as an absent one.
    assertEquals("ERR_PC_NOT_FOUND", call("enableReceiverDecryption", "abc", "in", "00").code)
    // Each function searches only its own direction, so "in" is not found among senders and "out"
    // is not found among receivers.
    assertEquals("ERR_TRACK_NOT_FOUND", call("enableSenderEncryption", "7", "in", "00").code)
    assertEquals("ERR_TRACK_NOT_FOUND", call("enableReceiverDecryption", "7", "out", "00").code)
    assertEquals("ERR_TRACK_NOT_FOUND", call("updateKey", "7", "out", "00").code)
    // Both an odd-length string ("abc") and non-hex characters ("zz", "0g") fail key parsing.
    assertEquals("ERR_FRAME_CRYPTOR", call("enableSenderEncryption", "7", "out", "abc").code)
    assertEquals("ERR_FRAME_CRYPTOR", call("enableReceiverDecryption", "7", "in", "zz").code)
    // Keying the sender first means the bad key, not a missing cryptor, is what gets rejected.
    call("enableSenderEncryption", "7", "out", "00")
    assertEquals("ERR_FRAME_CRYPTOR", call("updateKey", "7", "out", "0g").code)
  }
}

// Stand-in for libwebrtc, a native media engine: peer connections, their RTP senders and receivers,
// and frame cryptors attached to them with a key provider that keeps each participant's keys.
package org.webrtc

class MediaStreamTrack(private val id: String) {
  fun id() = id
}

class RtpSender(private val track: MediaStreamTrack?) {
  var frameCryptor: FrameCryptor? = null

  fun track() = track
}

class RtpReceiver(private val track: MediaStreamTrack?) {
  var frameCryptor: FrameCryptor? = null

  fun track() = track
}

class PeerConnection(val senders: List<RtpSender>, val receivers: List<RtpReceiver>)

enum class FrameCryptorAlgorithm { AES_GCM }

class FrameCryptorKeyProviderOptions

class FrameCryptorKeyProvider(val options: FrameCryptorKeyProviderOptions) {
  /** Keys by participant id and key index. */
  val keys = HashMap<Pair<String, Int>, ByteArray>()

  fun setKey(participantId: String, index: Int, key: ByteArray): Boolean {
    keys[participantId to index] = key
    return true
  }
}

class FrameCryptor(
    val algorithm: FrameCryptorAlgorithm,
    val keyProvider: FrameCryptorKeyProvider,
    private val detach: () -> Unit,
) {
  /** A new cryptor passes frames through untouched until it is enabled. */
  var isEnabled = false

  fun dispose() = detach()
}

object FrameCryptorFactory {
  @JvmStatic
  fun createFrameCryptorForRtpSender(
      peerConnection: PeerConnection,
      rtpSender: RtpSender,
      algorithm: FrameCryptorAlgorithm,
      keyProvider: FrameCryptorKeyProvider,
  ) = FrameCryptor(algorithm, keyProvider) { rtpSender.frameCryptor = null }.also { rtpSender.frameCryptor = it }

  @JvmStatic
  fun createFrameCryptorForRtpReceiver(
      peerConnection: PeerConnection,
      rtpReceiver: RtpReceiver,
      algorithm: FrameCryptorAlgorithm,
      keyProvider: FrameCryptorKeyProvider,
  ) = FrameCryptor(algorithm, keyProvider) { rtpReceiver.frameCryptor = null }.also { rtpReceiver.frameCryptor = it }
}

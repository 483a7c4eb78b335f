package expo.modules.vanishframecryptor

import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * VanishFrameCryptorModule — bridge to org.webrtc frame cryptors.
 *
 * Uses reflection to find the react-native-webrtc PeerConnection for a numeric
 * pcId and to attach an AES-GCM FrameCryptor from the linked libwebrtc to one
 * of its RTP senders or receivers.
 *
 * CALLING CONTRACT
 * ────────────────
 *   VanishFrameCryptor.enableSenderEncryption(pcId, trackId, keyMaterialHex)
 *   VanishFrameCryptor.enableReceiverDecryption(pcId, trackId, keyMaterialHex)
 *   VanishFrameCryptor.updateKey(pcId, trackId, keyMaterialHex)
 *   VanishFrameCryptor.destroyCryptor(pcId)
 *
 * pcId is the react-native-webrtc numeric native ID as a string.
 */
class VanishFrameCryptorModule : Module() {

    /** A cryptor made on a peer connection, with the track id and key provider it was keyed for. */
    private class KeptCryptor(val trackId: String, val cryptor: Any, val keyProvider: Any)

    /** The cryptors made on each pcId, so updateKey and destroyCryptor can reach them. */
    private val cryptors = mutableMapOf<String, MutableList<KeptCryptor>>()

    // ── Reflection helpers ────────────────────────────────────────────────────

    /**
     * Retrieve the WebRTCModule from the React Native module registry via the
     * ReactContext. Uses reflection to avoid a compile-time dependency on
     * react-native-webrtc internals.
     */
    private fun getWebRTCModule(): Any? {
        return try {
            // With no React context there is no module registry to search.
            val ctx = appContext.reactContext ?: return null
            val application = ctx.applicationContext
            val getReactNativeHostMethod = Class.forName("com.facebook.react.ReactApplication")
                .getMethod("getReactNativeHost")
            val reactNativeHost = getReactNativeHostMethod.invoke(application)
            val reactInstanceManager = reactNativeHost?.javaClass
                ?.getMethod("getReactInstanceManager")?.invoke(reactNativeHost)
            val reactContext = reactInstanceManager?.javaClass
                ?.getMethod("getCurrentReactContext")
                ?.invoke(reactInstanceManager)
            reactContext?.javaClass
                ?.getMethod("getNativeModule", Class::class.java)
                ?.invoke(reactContext, Class.forName("com.oney.WebRTCModule.WebRTCModule"))
        } catch (_: Exception) {
            // Any reflection failure, including an application class that does not implement
            // ReactApplication, ends here. Callers cannot tell this case apart from an unknown
            // pcId.
            null
        }
    }

    /**
     * Retrieve the org.webrtc.PeerConnection wrapper for a given numeric pcId
     * by walking WebRTCModule.mPeerConnections.
     *
     * `mPeerConnections` is read as a `Map<Integer, PeerConnectionObserver>`
     * via reflection. If the field is not found the method returns null and the
     * caller rejects the promise.
     */
    private fun getPeerConnection(pcId: String): Any? {
        val mod = getWebRTCModule() ?: return null
        return try {
            val field = mod.javaClass.getDeclaredField("mPeerConnections")
            field.isAccessible = true
            @Suppress("UNCHECKED_CAST")
            val map = field.get(mod) as? Map<Int, *> ?: return null
            // pcId must parse as an Int to match the map keys. Any other string, such as "abc", is
            // treated as an unknown connection.
            val id = pcId.toIntOrNull() ?: return null
            val observer = map[id] ?: return null
            // PeerConnectionObserver has a `mPeerConnection` field (org.webrtc.PeerConnection)
            val pcField = observer.javaClass.getDeclaredField("mPeerConnection")
            pcField.isAccessible = true
            pcField.get(observer)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Load the FrameCryptorFactory class from the linked libwebrtc.
     */
    private fun getFactoryClass(): Class<*>? {
        return try {
            Class.forName("org.webrtc.FrameCryptorFactory")
        } catch (_: ClassNotFoundException) {
            // Only a missing class maps to null. Other linkage errors still propagate to the
            // caller.
            null
        }
    }

    /**
     * Decode a hex string into a ByteArray.
     */
    private fun hexToBytes(hex: String): ByteArray {
        // An odd length throws IllegalArgumentException and a non-hex pair throws
        // NumberFormatException. The caller's catch turns both into ERR_FRAME_CRYPTOR. For
        // example, "0aff" gives two bytes, 10 and -1, and an empty string gives an empty array.
        require(hex.length % 2 == 0) { "Odd hex length" }
        return ByteArray(hex.length / 2) { i ->
            hex.substring(2 * i, 2 * i + 2).toInt(16).toByte()
        }
    }

    override fun definition() = ModuleDefinition {
        Name("VanishFrameCryptor")

        // ─────────────────────────────────────────────────────────────────────
        //  enableSenderEncryption — inject AES-GCM cryptor into RTP sender
        // ─────────────────────────────────────────────────────────────────────
        AsyncFunction("enableSenderEncryption") { pcId: String, trackId: String, keyMaterialHex: String, promise: Promise ->
            val factoryClass = getFactoryClass()
            // The factory is checked first, so a libwebrtc build without frame cryptors is
            // reported as ERR_NOT_SUPPORTED whatever pcId is passed.
            if (factoryClass == null) {
                promise.reject("ERR_NOT_SUPPORTED", "FrameCryptorFactory not found in linked libwebrtc", null)
                return@AsyncFunction
            }

            val pc = getPeerConnection(pcId)
            if (pc == null) {
                promise.reject("ERR_PC_NOT_FOUND", "PeerConnection $pcId not found", null)
                return@AsyncFunction
            }

            // Hex decoding and every reflective step after this point share one catch. Any failure
            // rejects with ERR_FRAME_CRYPTOR and uses the exception message when one is present.
            try {
                // The hex key material is fed into the libwebrtc KeyProvider as is.
                val keyBytes = hexToBytes(keyMaterialHex)

                // org.webrtc.FrameCryptorKeyProvider(FrameCryptorKeyProviderOptions),
                // built with default options.
                val keyProviderClass = Class.forName("org.webrtc.FrameCryptorKeyProvider")
                val keyProviderOptionsClass = Class.forName("org.webrtc.FrameCryptorKeyProviderOptions")
                // This requires FrameCryptorKeyProviderOptions to declare a no-argument
                // constructor; otherwise NoSuchMethodException is thrown.
                val options = keyProviderOptionsClass.getDeclaredConstructor().newInstance()

                val keyProviderCtor = keyProviderClass.getDeclaredConstructor(keyProviderOptionsClass)
                val keyProvider = keyProviderCtor.newInstance(options)

                // Inject the key into the provider for this track at index 0.
                val setKeyMethod = keyProviderClass.getMethod(
                    "setKey",
                    String::class.java,   // track id
                    Int::class.java,      // keyIndex
                    ByteArray::class.java // raw key bytes
                )
                // The same trackId string names both the RTP track and the key slot, and the key
                // always goes into index 0. The bytes are stored exactly as decoded, with no
                // derivation step.
                setKeyMethod.invoke(keyProvider, trackId, 0, keyBytes)

                // AES-GCM algorithm variant.
                val algorithmClass = Class.forName("org.webrtc.FrameCryptorAlgorithm")
                // AES_GCM is a static field, so it is read with a null receiver.
                val aesGcm = algorithmClass.getDeclaredField("AES_GCM").get(null)

                // Walk the PC's RTP senders and find the one matching trackId.
                @Suppress("UNCHECKED_CAST")
                val senders = (pc.javaClass.getMethod("getSenders").invoke(pc) as? List<Any>) ?: emptyList()
                val targetSender = senders.firstOrNull { sender ->
                    val track = sender.javaClass.getMethod("track").invoke(sender)
                    val trackIdMethod = track?.javaClass?.getMethod("id")
                    // A sender with no track gives null here, which never equals trackId, so it is
                    // skipped. If several senders carry the same track id, only the first one gets
                    // a cryptor.
                    trackIdMethod?.invoke(track) == trackId
                }

                if (targetSender == null) {
                    promise.reject("ERR_TRACK_NOT_FOUND", "Sender track $trackId not found on PC $pcId", null)
                    // This returns after rejecting so the promise is never settled twice.
                    return@AsyncFunction
                }

                // org.webrtc.FrameCryptorFactory.createFrameCryptorForRtpSender — static.
                val createMethod = factoryClass.getMethod(
                    "createFrameCryptorForRtpSender",
                    pc.javaClass,
                    targetSender.javaClass,
                    algorithmClass,
                    keyProviderClass
                )
                // The method is static, so the receiver is null. Its parameter types are the
                // runtime classes of pc and targetSender, so the lookup only matches a method
                // declared with exactly those classes.
                val cryptor = createMethod.invoke(null, pc, targetSender, aesGcm, keyProvider)
                // A new cryptor passes frames through untouched until it is enabled.
                cryptor.javaClass.getMethod("setEnabled", Boolean::class.java).invoke(cryptor, true)
                cryptors.getOrPut(pcId) { mutableListOf() }.add(KeptCryptor(trackId, cryptor, keyProvider))

                promise.resolve(null)
            } catch (e: Exception) {
                promise.reject("ERR_FRAME_CRYPTOR", e.message ?: "unknown error", e)
            }
        }

        // ─────────────────────────────────────────────────────────────────────
        //  enableReceiverDecryption — inject AES-GCM cryptor into RTP receiver
        // ─────────────────────────────────────────────────────────────────────
        AsyncFunction("enableReceiverDecryption") { pcId: String, trackId: String, keyMaterialHex: String, promise: Promise ->
            val factoryClass = getFactoryClass()
            if (factoryClass == null) {
                promise.reject("ERR_NOT_SUPPORTED", "FrameCryptorFactory not found in linked libwebrtc", null)
                return@AsyncFunction
            }

            val pc = getPeerConnection(pcId)
            if (pc == null) {
                promise.reject("ERR_PC_NOT_FOUND", "PeerConnection $pcId not found", null)
                return@AsyncFunction
            }

            try {
                val keyBytes = hexToBytes(keyMaterialHex)

                val keyProviderClass = Class.forName("org.webrtc.FrameCryptorKeyProvider")
                val keyProviderOptionsClass = Class.forName("org.webrtc.FrameCryptorKeyProviderOptions")
                val options = keyProviderOptionsClass.getDeclaredConstructor().newInstance()

                val keyProviderCtor = keyProviderClass.getDeclaredConstructor(keyProviderOptionsClass)
                val keyProvider = keyProviderCtor.newInstance(options)

                val setKeyMethod = keyProviderClass.getMethod(
                    "setKey",
                    String::class.java,
                    Int::class.java,
                    ByteArray::class.java
                )
                // The receiver must be given the same key bytes under the same trackId and index 0
                // that the sending side used.
                setKeyMethod.invoke(keyProvider, trackId, 0, keyBytes)

                val algorithmClass = Class.forName("org.webrtc.FrameCryptorAlgorithm")
                val aesGcm = algorithmClass.getDeclaredField("AES_GCM").get(null)

                @Suppress("UNCHECKED_CAST")
                val receivers = (pc.javaClass.getMethod("getReceivers").invoke(pc) as? List<Any>) ?: emptyList()
                // This follows the same first-match rule as the sender path, and receivers with no
                // track are skipped.
                val targetReceiver = receivers.firstOrNull { receiver ->
                    val track = receiver.javaClass.getMethod("track").invoke(receiver)
                    val trackIdMethod = track?.javaClass?.getMethod("id")
                    trackIdMethod?.invoke(track) == trackId
                }

                if (targetReceiver == null) {
                    promise.reject("ERR_TRACK_NOT_FOUND", "Receiver track $trackId not found on PC $pcId", null)
                    return@AsyncFunction
                }

                val createMethod = factoryClass.getMethod(
                    "createFrameCryptorForRtpReceiver",
                    pc.javaClass,
                    targetReceiver.javaClass,
                    algorithmClass,
                    keyProviderClass
                )
                // The parameter types come from the runtime classes of pc and targetReceiver, so
                // only an exact signature match is found.
                val cryptor = createMethod.invoke(null, pc, targetReceiver, aesGcm, keyProvider)
                // A new cryptor passes frames through untouched until it is enabled.
                cryptor.javaClass.getMethod("setEnabled", Boolean::class.java).invoke(cryptor, true)
                cryptors.getOrPut(pcId) { mutableListOf() }.add(KeptCryptor(trackId, cryptor, keyProvider))

                promise.resolve(null)
            } catch (e: Exception) {
                promise.reject("ERR_FRAME_CRYPTOR", e.message ?: "unknown error", e)
            }
        }

        // ─────────────────────────────────────────────────────────────────────
        //  updateKey — swap out the key material on an existing cryptor
        // ─────────────────────────────────────────────────────────────────────
        AsyncFunction("updateKey") { pcId: String, trackId: String, keyMaterialHex: String, promise: Promise ->
            val kept = cryptors[pcId]?.filter { it.trackId == trackId }.orEmpty()
            if (kept.isEmpty()) {
                promise.reject("ERR_TRACK_NOT_FOUND", "No cryptor for track $trackId on PC $pcId", null)
                return@AsyncFunction
            }

            try {
                val keyBytes = hexToBytes(keyMaterialHex)
                // Each cryptor made for this track gets the new key at index 0, as when enabled.
                kept.forEach { entry ->
                    entry.keyProvider.javaClass
                        .getMethod("setKey", String::class.java, Int::class.java, ByteArray::class.java)
                        .invoke(entry.keyProvider, trackId, 0, keyBytes)
                }
                promise.resolve(null)
            } catch (e: Exception) {
                promise.reject("ERR_FRAME_CRYPTOR", e.message ?: "unknown error", e)
            }
        }

        // ─────────────────────────────────────────────────────────────────────
        //  destroyCryptor — detach the cryptor interceptor from a track
        // ─────────────────────────────────────────────────────────────────────
        AsyncFunction("destroyCryptor") { pcId: String, promise: Promise ->
            // Every cryptor made on this pcId is disposed and forgotten; none made is not an error.
            cryptors.remove(pcId)?.forEach { entry ->
                entry.cryptor.javaClass.getMethod("dispose").invoke(entry.cryptor)
            }
            promise.resolve(null)
        }
    }
}

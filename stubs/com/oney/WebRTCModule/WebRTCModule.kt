// Stand-in for react-native-webrtc, which needs the native libwebrtc and React Native's runtime:
// the native module that keeps each peer connection JS makes under its numeric pcId.
package com.oney.WebRTCModule

import com.facebook.react.ReactContext
import com.facebook.react.ReactPackage
import org.webrtc.PeerConnection

class PeerConnectionObserver(val mPeerConnection: PeerConnection)

class WebRTCModule(val reactContext: ReactContext) {
  val mPeerConnections: MutableMap<Int, PeerConnectionObserver> = HashMap()
}

class WebRTCModulePackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactContext) = listOf(WebRTCModule(reactContext))
}

/*
 * Supplies the React Native host for the app's activity. Its packages are Expo's module package,
 * which carries the attestation and frame cryptor modules, and react-native-webrtc's package. The
 * host's instance manager is built lazily from these packages on first use.
 */
package app.vanish.messenger

import android.app.Application
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.oney.WebRTCModule.WebRTCModulePackage
import expo.modules.ExpoModulesPackage
import expo.modules.vanishattestation.VanishAttestationModule
import expo.modules.vanishframecryptor.VanishFrameCryptorModule

class MainApplication : Application(), ReactApplication {

  override val reactNativeHost: ReactNativeHost = object : ReactNativeHost(this) {
    // The packages that autolinking would list: Expo's modules and react-native-webrtc.
    override fun getPackages(): List<ReactPackage> = listOf(
        ExpoModulesPackage(listOf(VanishAttestationModule(), VanishFrameCryptorModule())),
        WebRTCModulePackage(),
    )
  }

  override fun onCreate() {
    super.onCreate()
    // Sets DefaultNewArchitectureEntryPoint.fabricEnabled, which MainActivityTest asserts after
    // launch.
    DefaultNewArchitectureEntryPoint.load()
  }
}

package app.vanish.messenger

import com.facebook.react.ReactApplication
import com.facebook.react.ReactContext
import expo.modules.NativeModulesProxy
import expo.modules.kotlin.Promise
import org.robolectric.Robolectric

/** Launches the app as Android does. */
fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

val MainActivity.reactContext: ReactContext
  get() = (application as ReactApplication).reactNativeHost.reactInstanceManager.currentReactContext!!

/** JS's part: calls a module's async function through the app's Expo native module. */
fun MainActivity.call(module: String, function: String, vararg args: Any?) =
    reactContext.getNativeModule(NativeModulesProxy::class.java)!!.call(module, function, *args)

fun NativeModulesProxy.call(module: String, function: String, vararg args: Any?) =
    Settled().also { callMethod(module, function, args.toList(), it) }

/** How a call's promise settled. */
class Settled : Promise {
  var value: Any? = null
  var code: String? = null
  var times = 0

  override fun resolve(value: Any?) {
    this.value = value
    times++
  }

  override fun reject(code: String, message: String?, cause: Throwable?) {
    this.code = code
    times++
  }
}

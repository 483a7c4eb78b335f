// Stand-in for Expo modules core's Android glue: it ships as sources with native JSI libraries.
// NativeModulesProxy plays JS's part: it calls a module's async function by module and function name.
package expo.modules

import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactContext
import com.facebook.react.ReactPackage
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module

class ReactActivityDelegateWrapper(
    activity: ReactActivity,
    val isNewArchitectureEnabled: Boolean,
    private val delegate: ReactActivityDelegate,
) : ReactActivityDelegate(activity, delegate.mainComponentName) {
  override fun onCreate(savedInstanceState: Bundle?) = delegate.onCreate(savedInstanceState)
}

class ExpoModulesPackage(private val modules: List<Module>) : ReactPackage {
  override fun createNativeModules(reactContext: ReactContext) =
      listOf(NativeModulesProxy(AppContext(reactContext), modules))
}

class NativeModulesProxy(appContext: AppContext, modules: List<Module>) {
  private val definitions = modules.associate { module ->
    module.appContext = appContext
    module.definition().let { it.name to it }
  }

  fun callMethod(moduleName: String, methodName: String, arguments: List<Any?>, promise: Promise) =
      definitions.getValue(moduleName).asyncFunctions.getValue(methodName)(arguments, promise)
}

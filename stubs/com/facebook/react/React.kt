// Stand-in for React Native's host classes: its runtime (JS engine, SoLoader) is native and cannot
// run on the JVM. The React context holds the native modules that the app's packages create; the
// delegate shows a root view that names the component it runs.
package com.facebook.react

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import android.os.Bundle
import android.widget.FrameLayout

interface ReactApplication {
  val reactNativeHost: ReactNativeHost
}

interface ReactPackage {
  fun createNativeModules(reactContext: ReactContext): List<Any>
}

abstract class ReactNativeHost(private val application: Application) {
  protected abstract fun getPackages(): List<ReactPackage>

  val reactInstanceManager: ReactInstanceManager by lazy { ReactInstanceManager(application, getPackages()) }
}

class ReactInstanceManager(private val application: Application, private val packages: List<ReactPackage>) {
  var currentReactContext: ReactContext? = null
    private set

  fun createReactContextInBackground() {
    currentReactContext = ReactContext(application).also { context ->
      context.nativeModules = packages.flatMap { it.createNativeModules(context) }
    }
  }
}

class ReactContext(base: Context) : ContextWrapper(base) {
  internal var nativeModules: List<Any> = emptyList()

  fun <T> getNativeModule(moduleInterface: Class<T>): T? = nativeModules.filterIsInstance(moduleInterface).firstOrNull()
}

class ReactRootView(context: Context, val jsModuleName: String?) : FrameLayout(context)

open class ReactActivityDelegate(protected val activity: Activity, val mainComponentName: String?) {
  open fun onCreate(savedInstanceState: Bundle?) {
    val manager = (activity.application as ReactApplication).reactNativeHost.reactInstanceManager
    if (manager.currentReactContext == null) manager.createReactContextInBackground()
    activity.setContentView(ReactRootView(activity, mainComponentName))
  }
}

/*
 * Robolectric tests that launch MainActivity as Android would, then check what it shows and what
 * back does. The launch test checks the application class, splash registration, the new
 * architecture flag and that the root runs the "main" component. Two back tests split the
 * behaviour by Android version.
 */
package app.vanish.messenger

import android.os.Build
import com.facebook.react.ReactRootView
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import expo.modules.splashscreen.SplashScreenManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  @Test
  fun launchShowsTheReactRootForMain() {
    val activity = launch()
    assertTrue(activity.application is MainApplication)
    assertSame(activity, SplashScreenManager.activity)
    assertTrue(DefaultNewArchitectureEntryPoint.fabricEnabled)
    // android.R.id.content holds the view the delegate set, so its first child is the React root.
    val root = activity.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0)
    assertEquals("main", (root as ReactRootView).jsModuleName)
  }

  @Test
  fun backOnAndroid12AndLaterFinishes() {
    val activity = launch()
    activity.onBackPressed()
    assertTrue(activity.isFinishing)
    assertFalse(shadowOf(activity).isTaskMovedToBack)
  }

  @Test
  fun backOnAndroid11MovesTheRootTaskBack() {
    val activity = launch()
    val sdk = Build.VERSION.SDK_INT
    // SDK_INT is static, so it is overwritten by reflection and restored in finally so that later
    // tests see the real level; the back handling must read it at press time.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
    try {
      activity.onBackPressed()
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
    }
    assertTrue(shadowOf(activity).isTaskMovedToBack)
    assertFalse(activity.isFinishing)
  }
}

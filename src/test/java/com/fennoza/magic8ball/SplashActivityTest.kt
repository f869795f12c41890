/*
 * Checks the splash screen's timing and exit. Frames are paused, so the logo starts hidden with a
 * 4200 ms animation. Nothing starts at 3999 ms, and MainActivity starts and the splash finishes at
 * exactly 4000 ms. A second splash, left by Back and destroyed, must never start MainActivity,
 * even after its delay has passed.
 */
package com.fennoza.magic8ball

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    @Test
    fun launcherFadesTheLogoAndOpensMainAfterFourSeconds() {
        // Frames would otherwise run at once and move the clock past 4 s during setup().
        ShadowChoreographer.setPaused(true)
        val splash = launchSplash().get()
        assertFalse(splash.supportActionBar!!.isShowing)
        val logo = splash.findViewById<View>(R.id.logo)
        assertEquals(View.INVISIBLE, logo.visibility)
        // computeDurationHint is the start offset plus the duration, times the repeats, and here
        // it totals 4200 ms.
        assertEquals(4200L, logo.animation.computeDurationHint())

        ShadowLooper.idleMainLooper(3999, TimeUnit.MILLISECONDS)
        assertNull(shadowOf(splash).nextStartedActivity)
        assertFalse(splash.isFinishing)

        // Taken together, 3999 ms and then 1 ms more pin the start to the 4000 ms mark.
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS)
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertTrue(splash.isFinishing)

        // Back on the splash leaves the app, and the main screen does not open later.
        val left = launchSplash()
        left.get().onBackPressed()
        left.pause().stop().destroy()
        // A full 4000 ms covers the delay that would otherwise have started MainActivity.
        ShadowLooper.idleMainLooper(4000, TimeUnit.MILLISECONDS)
        assertNull(shadowOf(left.get()).nextStartedActivity)
    }
}

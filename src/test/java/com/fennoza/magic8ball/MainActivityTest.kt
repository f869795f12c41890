/*
 * Tests MainActivity through Robolectric. Each test gets a fresh activity from openMain and drives
 * it with clicks, menu actions, accelerometer events and main-looper idling. It then checks views,
 * the music player, sensor listeners, stored preferences and started intents. The top-level
 * isAnimating flag is read by the tests and reset after each one, so a shake sequence left running
 * in one test is not seen by the next.
 */
package com.fennoza.magic8ball

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.os.Vibrator
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import androidx.appcompat.widget.Toolbar
import com.fennoza.magic8ball.utils.KeySharedPreferenceName
import com.fennoza.magic8ball.utils.KeySoundPreference
import com.fennoza.magic8ball.utils.isAnimating
import com.google.android.gms.ads.AdView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * JUnit makes a new instance for every test method, so these initializers relaunch the app for
     * each test.
     */
    private val main = openMain()
    private val activity = main.get()
    private val ball = activity.findViewById<View>(R.id.img_ball_view)
    private val prediction = activity.findViewById<ImageView>(R.id.img_pred_view)
    private val sensors = activity.getSystemService(SensorManager::class.java)

    @After
    fun endSequence() {
        isAnimating = false
    }

    /**
     * Moves the host clock forward by millis and runs every main-looper task that falls due.
     */
    private fun idle(millis: Long) = ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS)

    /**
     * Only z is set and x and y are zero, so z alone is the strength of the shake.
     */
    private fun shake(z: Float) = shadowOf(sensors).sendSensorEventToListeners(
        SensorEventBuilder.newBuilder()
            .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
            .setValues(floatArrayOf(0f, 0f, z))
            .build()
    )

    /** Under AppCompat the options menu is the action bar's. */
    private fun menu(of: MainActivity = activity) = of.findViewById<Toolbar>(androidx.appcompat.R.id.action_bar).menu

    /**
     * Flags 0 run the item as if it were chosen from the menu, which reaches the activity's item
     * handler.
     */
    private fun select(id: Int) = menu().performIdentifierAction(id, 0)

    /**
     * createdFromResId is the drawable resource the icon was loaded from, so it can be compared
     * with R.drawable ids.
     */
    private fun soundIcon(of: MainActivity = activity) =
        shadowOf(menu(of).findItem(R.id.sound_item).icon).createdFromResId

    @Test
    fun startsFromTheLauncherWithBannerMusicAndSensor() {
        assertEquals(View.INVISIBLE, prediction.visibility)
        // With the stub AdView, request is non-null only after loadAd has been called.
        assertNotNull(activity.findViewById<AdView>(R.id.adView).request)
        assertTrue(music!!.isLooping)
        assertEquals(1.0f, shadowOf(music).leftVolume)
        assertTrue(music!!.isPlaying)
        assertTrue(shadowOf(sensors).hasListener(activity))

        // A pause must stop the music and unregister the sensor, and a resume must bring both
        // back.
        main.pause()
        assertFalse(music!!.isPlaying)
        assertFalse(shadowOf(sensors).hasListener(activity))
        main.resume()
        assertTrue(music!!.isPlaying)
        assertTrue(shadowOf(sensors).hasListener(activity))

        main.pause().stop().destroy()
        // END is the player's state after release, so destroying the activity frees it.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(music).state)
    }

    @Test
    fun askShakesTheBallVibratesAndShowsOnePrediction() {
        val content = ball.parent as ViewGroup
        // The button is found by type: it must be the only Button beside the ball, or single()
        // throws.
        val ask = (0 until content.childCount).map(content::getChildAt).filterIsInstance<Button>().single()
        ask.performClick()
        // The same animation object is compared later to show that the second press started no new
        // shake.
        val shakeAnimation = ball.animation
        assertNotNull(shakeAnimation)
        // The first frame starts the shake; a press from then on is dropped.
        shadowOf(Looper.getMainLooper()).runOneTask()
        assertTrue(isAnimating)
        assertTrue(shadowOf(activity.getSystemService(Vibrator::class.java)).isVibrating)
        ask.performClick()
        assertSame(shakeAnimation, ball.animation)

        // Frames run at once here, so the whole sequence ends within this idle.
        idle(100)
        assertFalse(isAnimating)
        assertEquals(View.VISIBLE, prediction.visibility)
        // Predictions are the drawables p0 to p19; getIdentifier gives 0 for any name that is
        // missing.
        val predictions = (0..19).map { activity.resources.getIdentifier("p$it", "drawable", activity.packageName) }
        assertTrue(shadowOf(prediction.drawable).createdFromResId in predictions)
    }

    @Test
    fun onlyAStrongShakeOutsideTheCooldownPredicts() {
        // 14 gives no animation and 16 does, so the app's threshold lies between them.
        shake(14f)
        assertNull(ball.animation)

        shake(16f)
        assertNotNull(ball.animation)
        idle(100)
        assertFalse(isAnimating)
        // When the sequence ends, the animation is cleared from the ball.
        assertNull(ball.animation)
        // The app times the cooldown by the wall clock, which the host does not move.
        shake(16f)
        assertNull(ball.animation)

        // Real time must pass the cooldown; 2001 ms is one millisecond past 2 s, and it makes this
        // test slow.
        Thread.sleep(2001)
        shake(16f)
        assertNotNull(ball.animation)
    }

    @Test
    fun inviteSharesTheTextThroughAChooser() {
        select(R.id.invite_item)
        val chooser = shadowOf(activity).nextStartedActivity
        // The chooser wraps the SEND intent, which holds the text that is shared.
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("Share with friends", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("text/plain", send.type)
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("I invite you"))
    }

    @Test
    fun soundTogglesTheVolumeIconAndStoredChoice() {
        val prefs = activity.getSharedPreferences(KeySharedPreferenceName, Context.MODE_PRIVATE)
        select(R.id.sound_item)
        assertEquals(0.0f, shadowOf(music).leftVolume)
        // The default passed is the opposite of the expected value, so the assert proves the value
        // was stored.
        assertEquals(0.0f, prefs.getFloat(KeySoundPreference, 1.0f))
        assertEquals(R.drawable.ic_music_off, soundIcon())
        select(R.id.sound_item)
        assertEquals(1.0f, shadowOf(music).leftVolume)
        assertEquals(1.0f, prefs.getFloat(KeySoundPreference, 0.0f))
        assertEquals(R.drawable.ic_music_on, soundIcon())

        // Muting and then relaunching shows the stored choice being restored: music now points at
        // the new activity's player.
        select(R.id.sound_item)
        val next = openMain().get()
        assertEquals(0.0f, shadowOf(music).leftVolume)
        assertEquals(R.drawable.ic_music_off, soundIcon(next))
    }

    @Test
    fun pageOpensTheAppLinkOrElseTheWebLink() {
        val apps = shadowOf(activity.packageManager)
        fun install(name: String, scheme: String) {
            val app = ComponentName("test.$name", "test.$name.View")
            apps.addActivityIfNotPresent(app)
            apps.addIntentFilterForActivity(app, IntentFilter(Intent.ACTION_VIEW).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                addDataScheme(scheme)
            })
        }
        // With checkActivities on, starting an intent that no installed activity resolves throws,
        // so what install adds decides which link the app can use.
        shadowOf(activity.application).checkActivities(true)
        install("browser", "https")
        select(R.id.facebook_item)
        // With only an https handler installed, the app falls back to the web link.
        assertEquals("https", shadowOf(activity).nextStartedActivity.data!!.scheme)

        install("page", "fb")
        select(R.id.facebook_item)
        // Once an fb handler exists, the app link is chosen over the web link.
        assertTrue(shadowOf(activity).nextStartedActivity.data.toString().startsWith("fb://page/"))
    }
}

/*
 * Runs the main Magic 8 Ball screen. It shows an ad banner and loops background music whose volume
 * is kept in shared preferences. A prediction starts when the accelerometer reports a shake or
 * when askNowPressed is called. Lifecycle order matters: onCreate builds the player and gets the
 * sensor manager, onResume starts the music and registers this activity as the accelerometer
 * listener, and onPause pauses the music and unregisters it so no shakes are read in the
 * background. The sound menu item shares soundVolume with the player, so one tap mutes the player,
 * saves the value and swaps the icon, while predictions themselves are handed to shakeAnimation.
 */
package com.fennoza.magic8ball

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity

import com.fennoza.magic8ball.utils.KeySharedPreferenceName
import com.fennoza.magic8ball.utils.KeySoundPreference
import com.fennoza.magic8ball.utils.shakeAnimation
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds

import kotlin.math.pow
import kotlin.math.sqrt

class MainActivity : AppCompatActivity(), SensorEventListener {

    /**
     * Opened in onCreate, read there for the saved volume and written by the sound menu item.
     */
    private lateinit var sharedPreferences: SharedPreferences
    private var mSensorMgr: SensorManager? = null
    /**
     * Wall-clock time of the last accepted shake; starting at 0 lets the first shake pass the time
     * check.
     */
    private var mLastShakeTime: Long = 0
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Minimum acceleration in m/s², after gravity is subtracted, that counts as a shake.
     */
    private val SHAKE_THRESHOLD: Float = 5f
    /**
     * Shakes closer together than this many milliseconds are ignored, so one vigorous shake
     * doesn't fire several predictions.
     */
    private val MIN_TIME_BETWEEN_SHAKES_MILLISECS = 2000
    /**
     * The sound toggle sets this to 1.0 (music on) or 0.0 (muted), and both the toggle and
     * setSoundItemIcon compare against exactly 1.0.
     */
    private var soundVolume: Float = 1.0f

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Hide the prediction ImageView
        findViewById<ImageView>(R.id.img_pred_view).visibility = View.INVISIBLE

        // Load AdBanner
        MobileAds.initialize(this) { }
        val adRequest = AdRequest.Builder().build()
        findViewById<AdView>(R.id.adView).loadAd(adRequest)

        mSensorMgr = getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // The sound menu item writes the same file and key, so the mute choice survives restarts;
        // with no saved value the volume defaults to 1.0.
        sharedPreferences = getSharedPreferences(
            KeySharedPreferenceName,
            Context.MODE_PRIVATE
        )

        // Get sound volume status from preferences
        soundVolume = sharedPreferences.getFloat(KeySoundPreference, 1.0f)

        // Set up background music
        mediaPlayer =
            MediaPlayer.create(this, resources.getIdentifier("bg_music", "raw", packageName))
        // Looping keeps the track playing continuously; starting and pausing are left to onResume
        // and onPause.
        mediaPlayer!!.isLooping = true
        mediaPlayer!!.setVolume(soundVolume, soundVolume)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        // Matches the icon to the volume loaded in onCreate; the safe calls tolerate a null menu.
        setSoundItemIcon(menu?.findItem(R.id.sound_item))
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.invite_item -> {
                // Plain-text send intent wrapped in a chooser so the user picks the sharing app.
                Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_TEXT, getShareContent())
                }.also { intent ->
                    startActivity(Intent.createChooser(intent, "Share with friends"))
                }
                true
            }

            R.id.sound_item -> {
                // Flips between full volume and silence; the player, the saved preference and the
                // icon are all updated from the new value.
                soundVolume = if (soundVolume == 1.0f) 0.0f else 1.0f
                mediaPlayer?.setVolume(soundVolume, soundVolume)
                val prefEditor = sharedPreferences.edit()
                prefEditor.putFloat(KeySoundPreference, soundVolume)
                // apply() writes in the background, so the toggle doesn't block the UI thread.
                prefEditor.apply()
                setSoundItemIcon(item)

                true
            }

            R.id.facebook_item -> {
                val pageID = "000000000000000"
                // Tries the installed app's deep link first; if no activity handles that scheme,
                // startActivity throws and the web page is opened instead.
                try {
                    // get the Facebook app if possible
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/$pageID?ref=android_app")))
                } catch (e: ActivityNotFoundException) {
                    // use a web URL if the Facebook app not installed
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/pg/$pageID?ref=android_app")))
                }

                true
            }

            else -> {
                // Unhandled items return false so the framework can process them.
                false
            }
        }
    }

    override fun onResume() {
        super.onResume()
        mediaPlayer!!.start()
        // On a device without an accelerometer this is null, no listener is registered, and
        // predictions come only from askNowPressed.
        val sensor = mSensorMgr!!.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        sensor?.also {
            mSensorMgr!!.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL)
        }
    }

    override fun onPause() {
        super.onPause()
        mediaPlayer!!.pause()
        mSensorMgr!!.unregisterListener(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Frees the native player; a recreated activity makes its own in onCreate.
        mediaPlayer?.release()
        mediaPlayer = null
    }

    fun askNowPressed(view: View) {
        // Runs the same prediction path as a detected shake.
        predict()
    }

    override fun onSensorChanged(event: SensorEvent) {
        val sensor = event.sensor

        // Handle event for sensor `Type_Accelerator`
        if (sensor.type == Sensor.TYPE_ACCELEROMETER)
        {
            val currentTime = System.currentTimeMillis()
            val timeDifference = currentTime - mLastShakeTime
            // Debounce: readings inside the two-second window after an accepted shake are skipped
            // before any math is done.
            if (timeDifference > MIN_TIME_BETWEEN_SHAKES_MILLISECS)
            {
                // Get accelerometer values
                val x: Float = event.values[0]
                val y: Float = event.values[1]
                val z: Float = event.values[2]

                // Find acceleration
                val acceleration: Double = sqrt(x.toDouble().pow(2) + y.toDouble().pow(2) + z.toDouble().pow(2)) - SensorManager.GRAVITY_EARTH
                // Determine whether user has shaken their device
                if (acceleration > SHAKE_THRESHOLD)
                {
                    // Example: at rest, readings near (0, 0, 9.81) give a magnitude of about 9.81,
                    // which is roughly 0 after removing gravity, so nothing fires; readings (6, 8,
                    // 12) give sqrt(244) ≈ 15.62, minus 9.81 ≈ 5.81, which exceeds 5 and records
                    // this time before predicting.
                    mLastShakeTime = currentTime
                    predict()
                }
            }
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        // Do nothing
    }

    private fun setSoundItemIcon(item: MenuItem?) {
        // Only exactly 1.0 shows the music-on icon; any other volume shows the off icon.
        if (soundVolume == 1.0f) item?.setIcon(R.drawable.ic_music_on)
        else item?.setIcon(R.drawable.ic_music_off)
    }

    private fun predict() {
        // Passes the ball view to shake and the prediction view to be replaced and faded in; calls
        // made while a sequence runs are dropped inside shakeAnimation.
        shakeAnimation(
            this,
            findViewById(R.id.img_ball_view),
            findViewById(R.id.img_pred_view)
        )
    }

    private fun getShareContent() = "I invite you to check this cool Magic 8 Ball app!\nhttp://onelink.to/example"
}

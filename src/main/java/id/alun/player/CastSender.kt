/*
 * Shows a Cast device dialog for a Capacitor plugin call and, when the user taps Play, loads an
 * audio file on the connected receiver. show gets the shared CastContext using a single background
 * executor, then prompt builds the dialog. The call resolves with no data if the user leaves
 * without loading. It resolves with playing true if the load succeeds and is rejected on any
 * failure. A local flag links the dismiss listener to the Play button, so a dismiss that starts a
 * load does not also resolve the call.
 */
package id.alun.player

import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.mediarouter.app.MediaRouteButton
import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaLoadRequestData
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.cast.framework.CastButtonFactory
import com.google.android.gms.cast.framework.CastContext
import java.util.concurrent.Executors

object CastSender {
    private val executor = Executors.newSingleThreadExecutor()

    fun show(activity: AppCompatActivity, call: PluginCall, file: String) {
        try {
            CastContext.getSharedInstance(activity, executor)
                .addOnFailureListener { call.reject("Cast unavailable") }
                .addOnSuccessListener { context ->
                    if (activity.isFinishing || activity.isDestroyed) return@addOnSuccessListener call.resolve()
                    try {
                        prompt(activity, context, call, file)
                    } catch (_: Exception) {
                        call.reject("Cast unavailable")
                    }
                }
        } catch (_: Exception) {
            call.reject("Cast unavailable")
        }
    }

    private fun prompt(activity: AppCompatActivity, context: CastContext, call: PluginCall, file: String) {
        // A missing or false "indonesian" option selects the English text.
        val indonesian = call.getBoolean("indonesian", false) == true
        val route = MediaRouteButton(activity)
        CastButtonFactory.setUpMediaRouteButton(activity, route)
        val message = TextView(activity)
        message.text = if (indonesian) "Pilih perangkat Cast lalu tekan Putar." else "Choose a Cast device, then tap Play."
        val content = LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(32, 24, 32, 24)
            addView(route)
            addView(message)
        }
        val dialog = AlertDialog.Builder(activity)
            .setTitle("Chromecast")
            .setView(content)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(if (indonesian) "Putar" else "Play", null)
            .create()
        // Set once loading starts so dismissing the dialog does not resolve the call early.
        var loading = false
        // Cancel, the back key and outside taps all resolve the call with no data.
        dialog.setOnDismissListener { if (!loading) call.resolve() }
        dialog.show()
        // The listener is set after show because getButton returns null before the dialog is
        // shown. Replacing the listener also stops the button from dismissing the dialog by
        // itself, so the dialog stays open when there is no session.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            // With no connected session, only the message changes and the dialog stays open so a
            // device can still be chosen.
            val client = context.sessionManager.currentCastSession?.remoteMediaClient ?: run {
                message.text = if (indonesian) "Belum terhubung ke perangkat Cast." else "Connect to a Cast device first."
                return@setOnClickListener
            }
            val metadata = MediaMetadata(MediaMetadata.MEDIA_TYPE_MUSIC_TRACK).apply {
                putString(MediaMetadata.KEY_TITLE, call.getString("title").orEmpty())
                putString(MediaMetadata.KEY_ARTIST, "Alun")
            }
            val media = MediaInfo.Builder("https://stream-host.example/audio/$file")
                .setContentType("audio/mpeg")
                .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                .setMetadata(metadata)
                .build()
            val request = MediaLoadRequestData.Builder()
                .setMediaInfo(media)
                .setCurrentTime(call.getDouble("position", 0.0)?.toLong() ?: 0L)
                .setAutoplay(true)
                .build()
            // This is set before dismiss so the dismiss listener leaves the call to the load
            // result.
            loading = true
            dialog.dismiss()
            try {
                client.load(request).setResultCallback {
                    if (it.status.isSuccess) call.resolve(JSObject().put("playing", true)) else call.reject("Cast unavailable")
                }
            } catch (_: Exception) {
                call.reject("Cast unavailable")
            }
        }
    }
}

/*
 * Stand-in for Google Play services' Cast framework and a Cast receiver, for the cast test alone
 * (its @Config names these shadows): these machines have neither. The shared CastContext loads at
 * once; its SessionManager's current session exists while [CastDevice.connected]; that session's
 * RemoteMediaClient records each load request in [CastDevice.loads] and answers at once with
 * [CastDevice.status]; the route button's set-up needs no Play services.
 */
package id.alun.player

import android.content.Context
import androidx.mediarouter.app.MediaRouteButton
import com.google.android.gms.cast.MediaError
import com.google.android.gms.cast.MediaLoadRequestData
import com.google.android.gms.cast.framework.CastButtonFactory
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.SessionManager
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.google.android.gms.common.api.PendingResult
import com.google.android.gms.common.api.ResultCallback
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow

object CastDevice {
  var connected = false
  var status: Status = Status.RESULT_SUCCESS
  val loads = mutableListOf<MediaLoadRequestData>()
}

@Implements(CastContext::class)
class ShadowCastContext {
  /**
   * Gives a new SessionManager on every call, whereas the library's CastContext keeps a single
   * one.
   */
  @Implementation
  fun getSessionManager(): SessionManager = Shadow.newInstanceOf(SessionManager::class.java)

  companion object {
    @JvmStatic
    @Implementation
    fun getSharedInstance(context: Context, executor: Executor): Task<CastContext> =
      Tasks.forResult(Shadow.newInstanceOf(CastContext::class.java))
  }
}

@Implements(SessionManager::class)
class ShadowSessionManager {
  @Implementation
  fun getCurrentCastSession(): CastSession? = if (CastDevice.connected) Shadow.newInstanceOf(CastSession::class.java) else null
}

@Implements(CastSession::class)
class ShadowCastSession {
  @Implementation
  fun getRemoteMediaClient(): RemoteMediaClient = Shadow.newInstanceOf(RemoteMediaClient::class.java)
}

@Implements(RemoteMediaClient::class)
class ShadowRemoteMediaClient {
  @Implementation
  fun load(request: MediaLoadRequestData): PendingResult<RemoteMediaClient.MediaChannelResult> {
    CastDevice.loads += request
    val result = object : RemoteMediaClient.MediaChannelResult {
      override fun getStatus() = CastDevice.status
      override fun getMediaError(): MediaError? = null
      override fun getCustomData(): JSONObject? = null
    }
    return object : PendingResult<RemoteMediaClient.MediaChannelResult>() {
      override fun await() = result
      override fun await(time: Long, unit: TimeUnit) = result
      override fun cancel() = Unit
      override fun isCanceled() = false
      override fun setResultCallback(callback: ResultCallback<in RemoteMediaClient.MediaChannelResult>) = callback.onResult(result)
      override fun setResultCallback(callback: ResultCallback<in RemoteMediaClient.MediaChannelResult>, time: Long, unit: TimeUnit) =
        callback.onResult(result)
    }
  }
}

@Implements(CastButtonFactory::class)
class ShadowCastButtonFactory {
  companion object {
    /**
     * Does nothing here, whereas the Cast library sets the button's route selector from the shared
     * CastContext.
     */
    @JvmStatic
    @Implementation
    fun setUpMediaRouteButton(context: Context, button: MediaRouteButton) = Unit
  }
}

/*
 * Renders a home-screen widget from PlaybackService.active and turns its button taps into player
 * commands. refresh rebuilds one RemoteViews and pushes it to every placed instance; the play and
 * next buttons send broadcasts back to this provider, which onReceive handles. onReceive only
 * changes the player, so the widget's icons and text change only when refresh runs again.
 */
package id.alun.player

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.RemoteViews

/** Home-screen widget that shows and controls the playback service. */
class PlaybackWidget : AppWidgetProvider() {
  /**
   * The ids passed in are ignored; refresh updates every instance itself.
   */
  override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) = refresh(context)

  override fun onReceive(context: Context, intent: Intent) {
    val player = PlaybackService.active
    when (intent.action) {
      // Toggling follows playWhenReady, so a buffering player counts as playing and is paused;
      // with no active player the tap is ignored.
      ACTION_TOGGLE -> player?.run { if (playWhenReady) pause() else play() }
      // Skips only when a next item exists, so a tap on the last item does nothing.
      ACTION_NEXT -> player?.takeIf { it.hasNextMediaItem() }?.seekToNextMediaItem()
      else -> super.onReceive(context, intent)
    }
  }

  companion object {
    private const val ACTION_TOGGLE = "id.alun.player.TOGGLE"
    private const val ACTION_NEXT = "id.alun.player.NEXT"
    /**
     * Both broadcasts use request code 0, but their actions differ, so the system keeps them as
     * separate PendingIntents.
     */
    private const val FLAGS = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT

    fun refresh(context: Context) {
      val manager = AppWidgetManager.getInstance(context) ?: return
      val ids = manager.getAppWidgetIds(ComponentName(context, PlaybackWidget::class.java))
      // No views are built when no widget is placed.
      if (ids.isEmpty()) return
      val player = PlaybackService.active
      val item = player?.currentMediaItem
      val open = PendingIntent.getActivity(context, 0, Intent(context, MainActivity::class.java), FLAGS)
      // Drives both the play/pause icon and its content description.
      val playing = player?.playWhenReady == true
      val views = RemoteViews(context.packageName, R.layout.playback_widget).apply {
        // Title falls back to the widget_name string and artist to a note glyph.
        setTextViewText(R.id.widget_title, item?.mediaMetadata?.title ?: context.getString(R.string.widget_name))
        setTextViewText(R.id.widget_artist, item?.mediaMetadata?.artist ?: "♫")
        setImageViewResource(
          R.id.widget_play,
          if (playing) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play,
        )
        setInt(R.id.widget_play, "setColorFilter", 0xFFFFABC0.toInt())
        setInt(R.id.widget_next, "setColorFilter", 0xFFFFFFFF.toInt())
        setContentDescription(
          R.id.widget_play,
          context.getString(if (playing) R.string.widget_pause else R.string.widget_play),
        )
        setOnClickPendingIntent(R.id.widget_info, open)
        // Without a current item the controls just open the app.
        setOnClickPendingIntent(R.id.widget_play, item?.let {
          PendingIntent.getBroadcast(context, 0, Intent(context, PlaybackWidget::class.java).setAction(ACTION_TOGGLE), FLAGS)
        } ?: open)
        setOnClickPendingIntent(R.id.widget_next, item?.let {
          PendingIntent.getBroadcast(context, 0, Intent(context, PlaybackWidget::class.java).setAction(ACTION_NEXT), FLAGS)
        } ?: open)
        // The next button is hidden when there is no player or no following item.
        setViewVisibility(R.id.widget_next, if (player?.hasNextMediaItem() == true) View.VISIBLE else View.GONE)
      }
      manager.updateAppWidget(ids, views)
    }
  }
}

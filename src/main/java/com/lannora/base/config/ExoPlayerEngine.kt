/*
 * Builds a controller-enabled PlayerView with no player inside. An ExoPlayer is created when the
 * view attaches to a window and released when it detaches, so onStarPlayer, onResume and onPause
 * do nothing on a detached view. Every player built here reports through one shared
 * Player.Listener, which forwards buffering, ready, ended and error events to all registered
 * OnPlayerListeners.
 */
package com.lannora.base.config

import android.content.Context
import android.net.Uri
import android.view.View
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.engine.VideoPlayerEngine
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.interfaces.OnPlayerListener
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

/**
 * PictureSelector's video engine, playing through media3's ExoPlayer in a PlayerView.
 */
class ExoPlayerEngine : VideoPlayerEngine<PlayerView> {
    /**
     * Copy-on-write, so a listener can add or remove listeners during the forEach below without a
     * ConcurrentModificationException.
     */
    private val listeners = CopyOnWriteArrayList<OnPlayerListener>()

    private val playerListener = object : Player.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) {
            listeners.forEach {
                // STATE_IDLE has no branch, so it reaches no listener.
                when (playbackState) {
                    Player.STATE_BUFFERING -> it.onPlayerLoading()
                    Player.STATE_READY -> it.onPlayerReady()
                    Player.STATE_ENDED -> it.onPlayerEnd()
                }
            }
        }

        override fun onPlayerError(error: PlaybackException) {
            listeners.forEach { it.onPlayerError() }
        }
    }

    override fun onCreateVideoPlayer(context: Context): View = PlayerView(context).apply { useController = true }

    override fun onStarPlayer(player: PlayerView, media: LocalMedia) {
        // Returns without playing when no player has been attached yet.
        val exoPlayer = player.player ?: return
        val path = media.availablePath
        val uri = if (PictureMimeType.isContent(path) || PictureMimeType.isHasHttp(path)) Uri.parse(path) else Uri.fromFile(File(path))
        exoPlayer.setMediaItem(MediaItem.fromUri(uri))
        exoPlayer.prepare()
        exoPlayer.play()
    }

    override fun onResume(player: PlayerView) {
        player.player?.play()
    }

    override fun onPause(player: PlayerView) {
        player.player?.pause()
    }

    /**
     * A missing player counts as not playing.
     */
    override fun isPlaying(player: PlayerView): Boolean = player.player?.isPlaying == true

    override fun addPlayListener(playerListener: OnPlayerListener) {
        listeners.add(playerListener)
    }

    override fun removePlayListener(playerListener: OnPlayerListener) {
        listeners.remove(playerListener)
    }

    override fun onPlayerAttachedToWindow(player: PlayerView) {
        player.player = ExoPlayer.Builder(player.context).build().apply { addListener(playerListener) }
    }

    override fun onPlayerDetachedFromWindow(player: PlayerView) {
        destroy(player)
    }

    override fun destroy(player: PlayerView) {
        player.player?.apply {
            removeListener(playerListener)
            release()
        }
        // Clearing the reference makes a second destroy, or a start before the next attach, do
        // nothing.
        player.player = null
    }
}

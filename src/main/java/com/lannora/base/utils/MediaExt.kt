/*
 * Opens a full-screen preview of local media through PictureSelector, loading images with Glide,
 * playing videos with ExoPlayer in a loop and styling the screen with the shared
 * pictureSelectorStyle. Each call builds a new preview setup and starts its activity from the
 * given Activity.
 */
package com.lannora.base.utils

import android.app.Activity
import android.content.Context
import com.lannora.base.config.ExoPlayerEngine
import com.lannora.base.config.GlideEngine
import com.lannora.base.config.pictureSelectorStyle
import com.luck.picture.lib.basic.PictureSelector
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.interfaces.OnExternalPreviewEventListener

/**
 * currentPosition is the index in medias that is shown first.
 */
fun Activity.openPreview(medias: ArrayList<LocalMedia>, currentPosition: Int){
    PictureSelector.create(this)
        .openPreview()
        .setImageEngine(GlideEngine.createGlideEngine())
        .setVideoPlayerEngine(ExoPlayerEngine())
        .setSelectorUIStyle(pictureSelectorStyle)
        .isLoopAutoVideoPlay(true)
        .isPreviewFullScreenMode(true)
        .setExternalPreviewEventListener(object : OnExternalPreviewEventListener {
            override fun onPreviewDelete(position: Int) {

            }

            override fun onLongPressDownload(context: Context, media: LocalMedia): Boolean {
                return true
            }
        })
        .startActivityPreview(currentPosition, false, medias)
}

package com.lannora.base.web.config

import android.graphics.Color
import android.os.Parcelable
import androidx.annotation.ColorInt
import com.lannora.base.R
import kotlinx.parcelize.Parcelize

/**
 * Parcelable so it can travel as the "titleConfig" intent extra. By default, leftImg holds a
 * drawable resource id written as text.
 */
@Parcelize
data class TitleConfig(
    @ColorInt var backgroundColor: Int = Color.WHITE,
    var titleName: String = "",
    @ColorInt var titleNameColor: Int = Color.BLACK,
    var dividerVisible: Int = 0,
    var leftImg: String = R.drawable.ic_baseline_arrow_back_ios_new_24.toString(),
    var leftImgStartMargin: Int = 0,
    var leftImgListenerKey: String? = null,
    var rightImg: String? = null,
    var rightImgEndMargin: Int = 0,
    var rightImgListenerKey: String? = null
) : Parcelable

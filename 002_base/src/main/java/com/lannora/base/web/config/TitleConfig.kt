package com.lannora.base.web.config

import android.os.Parcelable
import androidx.annotation.DrawableRes
import com.lannora.base.R
import kotlinx.parcelize.Parcelize

@Parcelize
data class TitleConfig(
    @DrawableRes
    var leftImg: Int = R.drawable.ic_baseline_arrow_back_ios_new_24,
    var titleName: String = ""
) : Parcelable

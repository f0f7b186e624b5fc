package com.lannora.base.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * 提示信息的 Title 和 Msg,不同场景不同提示适用本类
 * @property title CharSequence? 提示信息标题
 * @property msg CharSequence 提示信息内容
 */
@Parcelize
data class AlertTitleAndMsg(val title: CharSequence?, val msg: CharSequence) : Parcelable

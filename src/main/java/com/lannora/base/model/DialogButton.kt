package com.lannora.base.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * Dialog Button 文字内容
 * @property confirm CharSequence 确认按钮文字内容
 * @property cancel CharSequence 取消按钮文字内容.
 */
@Parcelize
data class DialogButton(val confirm: CharSequence, val cancel: CharSequence):Parcelable

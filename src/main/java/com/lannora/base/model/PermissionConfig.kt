package com.lannora.base.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * 权限申请默认提示信息
 * @property rationaleAlertTitleAndMsg AlertTitleAndMsg 项目合理性解释提示信息(给出原因进行解释)
 * @property rationaleAlertButton DialogButton 项目合理性解释Dialog的 Button 文字内容
 * @property goSettingAlertTitleAndMsg AlertTitleAndMsg 权限被拒绝后,提示前往应用设置页面提示信息
 * @property goSettingButton DialogButton 权限被拒绝提示前往应用设置页面的 Button 文字内容
 */
@Parcelize
data class PermissionConfig(
    val rationaleAlertTitleAndMsg: AlertTitleAndMsg = AlertTitleAndMsg(title = "温馨提醒", msg = "当前功能需要相关权限,是否同意授予权限?"),
    val rationaleAlertButton: DialogButton = DialogButton(confirm = "同意", cancel = "取消"),
    val goSettingAlertTitleAndMsg: AlertTitleAndMsg = AlertTitleAndMsg(title = "温馨提醒", msg = "权限被拒绝,需要前往设置页面打开权限,是否前往?"),
    val goSettingButton: DialogButton = DialogButton(confirm = "是", cancel = "否")
):Parcelable

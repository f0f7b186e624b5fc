/*
 * Builds one shared PictureSelectorStyle whose title bar, bottom bar and main selection styles are
 * filled from this module's drawables, colors and strings. The lazy delegate runs the block once,
 * on first access, synchronized by default, and every later reader gets the same object. Colors,
 * texts and pixel sizes are resolved through BaseApp.globalContext at that moment. The first
 * access must therefore come after the application's onCreate, and the values stay fixed for the
 * rest of the process.
 */
package com.lannora.base.config

import com.lannora.base.BaseApp
import com.lannora.base.R
import com.luck.picture.lib.style.BottomNavBarStyle
import com.luck.picture.lib.style.PictureSelectorStyle
import com.luck.picture.lib.style.SelectMainStyle
import com.luck.picture.lib.style.TitleBarStyle
import com.luck.picture.lib.utils.DensityUtil

import androidx.core.content.ContextCompat

val pictureSelectorStyle: PictureSelectorStyle by lazy {
    val style = PictureSelectorStyle()
    // 头部TitleBar 风格
    val titleBarStyle = TitleBarStyle()
    titleBarStyle.isHideCancelButton = true // 是否隐藏右侧取消按钮
    titleBarStyle.isAlbumTitleRelativeLeft = true // 相册标题是否居左
    titleBarStyle.setTitleAlbumBackgroundResource(R.drawable.ps_album_bg) // 相册父容器背景样式
    titleBarStyle.setTitleDrawableRightResource(R.drawable.ps_ic_grey_arrow) // 相册右箭头样式
    titleBarStyle.setPreviewTitleLeftBackResource(R.drawable.ps_ic_back) // 返回箭头样式
    style.titleBarStyle = titleBarStyle

    // 底部BottomNavBar 风格
    val bottomNavBarStyle = BottomNavBarStyle()
    // ContextCompat.getColor turns the resource id into a packed ARGB int here, so the bar keeps
    // this color even if resources change later.
    bottomNavBarStyle.setBottomPreviewNarBarBackgroundColor(
        ContextCompat.getColor(
            BaseApp.globalContext,
            R.color.ps_color_half_grey
        )
    ) // 底部背景色
    bottomNavBarStyle.setBottomPreviewNormalText(BaseApp.globalContext.getString(R.string.ps_preview)) // 底部预览按钮文本文字
    bottomNavBarStyle.setBottomPreviewNormalTextColor(ContextCompat.getColor(BaseApp.globalContext, R.color.ps_color_9b)) // 底部预览按钮文字颜色
    bottomNavBarStyle.setBottomPreviewNormalTextSize(16) // 预览按钮文字大小
    bottomNavBarStyle.setCompleteCountTips(false) // 选择总数是否以"#"NUMBER"/"MaxSelect显示在右上角
    bottomNavBarStyle.setBottomPreviewSelectText(BaseApp.globalContext.getString(R.string.ps_preview_num)) // 底部选择数量预览文字
    bottomNavBarStyle.setBottomPreviewSelectTextColor(ContextCompat.getColor(BaseApp.globalContext, R.color.ps_color_white)) // 底部预览选中文字颜色
    style.bottomBarStyle = bottomNavBarStyle

    // 主选择体风格
    val selectMainStyle = SelectMainStyle()
    selectMainStyle.setSelectNumberStyle(true) // 是否是数字选择风格
    selectMainStyle.setPreviewSelectNumberStyle(false) // 预览数字选择风格
    selectMainStyle.setPreviewDisplaySelectGallery(true) // 预览是否以列表小图展示
    selectMainStyle.setSelectBackground(R.drawable.ps_default_num_selector) // 单选/多选选中数字/图标样式
    selectMainStyle.setPreviewSelectBackground(R.drawable.ps_preview_checkbox_selector) // 预览页单选/多选选中数字/图标样式
    // This setter and the next two carry Normal in their names. The matching setters further down,
    // without Normal, set ps_select_complete_bg, white text and ps_send_num instead.
    selectMainStyle.setSelectNormalBackgroundResources(R.drawable.ps_select_complete_normal_bg)
    selectMainStyle.setSelectNormalTextColor(ContextCompat.getColor(BaseApp.globalContext, R.color.ps_color_53575e))
    selectMainStyle.setSelectNormalText(BaseApp.globalContext.getString(R.string.ps_send))
    selectMainStyle.setAdapterPreviewGalleryBackgroundResource(R.drawable.ps_preview_gallery_bg)
    // 52 dp converted to pixels for the current screen; at a density of 2 this is about 104 px.
    selectMainStyle.setAdapterPreviewGalleryItemSize(DensityUtil.dip2px(BaseApp.globalContext, 52F))
    selectMainStyle.setPreviewSelectText(BaseApp.globalContext.getString(R.string.ps_select)) // 预览页选中按钮文字
    selectMainStyle.setPreviewSelectTextSize(14) // 预览页选择文字大小
    selectMainStyle.setPreviewSelectTextColor(ContextCompat.getColor(BaseApp.globalContext, R.color.ps_color_white)) // 预览页选择文字颜色
    selectMainStyle.setPreviewSelectMarginRight(DensityUtil.dip2px(BaseApp.globalContext, 6F)) // 预览页选择文字右边距
    selectMainStyle.setSelectBackgroundResources(R.drawable.ps_select_complete_bg)
    selectMainStyle.setSelectText(BaseApp.globalContext.getString(R.string.ps_send_num))
    selectMainStyle.setSelectTextColor(ContextCompat.getColor(BaseApp.globalContext, R.color.ps_color_white))
    selectMainStyle.setMainListBackgroundColor(ContextCompat.getColor(BaseApp.globalContext, R.color.ps_color_black))
    selectMainStyle.setCompleteSelectRelativeTop(true) // 已完成按钮是否居上
    selectMainStyle.setPreviewSelectRelativeBottom(true) //预览选择按钮是否居下
    selectMainStyle.setAdapterItemIncludeEdge(false)
    style.selectMainStyle = selectMainStyle

    // The block's last expression becomes the value the lazy property holds, returned only after
    // all three sub-styles are attached.
    style
}

/*
 * Builds a title bar entirely in code inside a ConstraintLayout: a centered single-line title, a
 * square start image, a square end image that stays hidden until set, and a divider along the
 * bottom. Styled attributes are read once in init and then recycled, so later changes go through
 * the public setters. Tapping the start image calls onBack unless another click listener replaces
 * it. Images can be given as a resource id or as a drawable name string, which drawableId
 * resolves.
 */
package com.lannora.base.view

import android.content.Context
import android.content.res.TypedArray
import android.graphics.Color
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.annotation.Px
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.updateLayoutParams
import com.lannora.base.BaseApp
import com.lannora.base.R
import com.lannora.base.utils.ScreenUtil
import com.lannora.base.utils.click

/**
 * JvmOverloads generates the (Context) and (Context, AttributeSet) constructors, so the bar can be
 * inflated from XML as well as created in code.
 */
class TitleBar@JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {
    private var titleNameView: AppCompatTextView
    private var startImgView: AppCompatImageView
    private var endImgView: AppCompatImageView
    private var dividerView: View
    /**
     * Does nothing by default; the start image's tap reads this property when the tap happens, so
     * a value assigned after construction still takes effect.
     */
    var onBack:(titleBar:TitleBar)->Unit={}

    init {
        val typedArray: TypedArray = context.obtainStyledAttributes(attrs, R.styleable.TitleBar)
        // This one pixel value sets the bar height, the title height and both sides of each square
        // image; no attribute overrides it.
        val actionbarHeight = ScreenUtil.dip2px(BaseApp.globalContext, 48)
        layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            actionbarHeight
        )
        titleNameView = AppCompatTextView(context).also {
            val params = LayoutParams(
                LayoutParams.MATCH_PARENT,
                actionbarHeight
            )
            params.topToTop = LayoutParams.PARENT_ID
            params.bottomToBottom = LayoutParams.PARENT_ID
            params.startToStart = LayoutParams.PARENT_ID
            params.endToEnd = LayoutParams.PARENT_ID
            // keep the title clear of the back button on both sides
            val margin = (actionbarHeight * 1.5f).toInt()
            // The margin is 1.5 bar heights, so if the bar is 144px high, each side gets 216px and
            // the title stays clear of the 144px-wide images.
            params.marginStart = margin
            params.marginEnd = margin
            it.layoutParams = params
            it.ellipsize = TextUtils.TruncateAt.END
            it.isSingleLine = true
            it.setTextColor(
                typedArray.getColor(
                    R.styleable.TitleBar_titleNameTextColor,
                    Color.parseColor("#333333")
                )
            )
            it.gravity = Gravity.CENTER
            // COMPLEX_UNIT_PX applies the pixel size from getDimensionPixelSize as it is, without
            // scaling it again.
            it.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                typedArray.getDimensionPixelSize(
                    R.styleable.TitleBar_titleNameTextSize,
                    ScreenUtil.dip2px(BaseApp.globalContext, 18)
                )
                    .toFloat()
            )
            // If titleName is not set, getText returns null and the title stays empty.
            it.text = typedArray.getText(R.styleable.TitleBar_titleName)
        }
        startImgView = AppCompatImageView(context).also {
            val params = LayoutParams(
                actionbarHeight,
                actionbarHeight
            )
            params.topToTop = LayoutParams.PARENT_ID
            params.bottomToBottom = LayoutParams.PARENT_ID
            params.startToStart = LayoutParams.PARENT_ID
            it.layoutParams = params
            it.scaleType = ImageView.ScaleType.CENTER_INSIDE
            // If backImgRes is absent, the bundled arrow drawable is used.
            it.setImageResource(
                typedArray.getResourceId(
                    R.styleable.TitleBar_backImgRes,
                    R.drawable.ic_baseline_arrow_back_ios_new_24
                )
            )
            // This listener is what setOnLeftImgClickListener replaces.
            it.click {
                onBack(this@TitleBar)
            }
        }

        endImgView = AppCompatImageView(context).also {
            val params = LayoutParams(
                actionbarHeight,
                actionbarHeight
            )
            params.topToTop = LayoutParams.PARENT_ID
            params.bottomToBottom = LayoutParams.PARENT_ID
            params.endToEnd = LayoutParams.PARENT_ID
            it.layoutParams = params
            it.scaleType = ImageView.ScaleType.CENTER_INSIDE
            // Hidden until an image is set.
            it.visibility = View.GONE
        }

        dividerView = View(context).also {
            val params = LayoutParams(
                LayoutParams.MATCH_PARENT,
                typedArray.getDimensionPixelSize(
                    R.styleable.TitleBar_dividerColorHeight,
                    ScreenUtil.dip2px(BaseApp.globalContext, 1)
                )
            )
            params.startToStart = LayoutParams.PARENT_ID
            params.endToEnd = LayoutParams.PARENT_ID
            params.bottomToBottom = LayoutParams.PARENT_ID
            it.layoutParams = params
            it.setBackgroundColor(
                typedArray.getColor(
                    R.styleable.TitleBar_dividerColor,
                    Color.parseColor("#eeeeee")
                )
            )
            // dividerHide defaults to false, so the divider shows unless it is hidden explicitly.
            it.visibility = if (typedArray.getBoolean(R.styleable.TitleBar_dividerHide,false)) View.GONE else View.VISIBLE
        }

        // Views are drawn in the order they are added, so the images and the divider draw over the
        // title where they overlap.
        addView(titleNameView)
        addView(startImgView)
        addView(endImgView)
        addView(dividerView)

        // Recycle only after every attribute read above; the TypedArray must not be used after
        // this line.
        typedArray.recycle()

    }

    fun setTitleName(titleName:CharSequence?){
        titleNameView.text = titleName
    }

    fun setLeftImg(@DrawableRes resId:Int){
        startImgView.setImageResource(resId)
    }

    fun setTitleNameTextColor(@ColorInt color: Int) {
        titleNameView.setTextColor(color)
    }

    /**
     * visibility is a View visibility: VISIBLE, INVISIBLE or GONE.
     */
    fun setDividerVisible(visibility: Int) {
        dividerView.visibility = visibility
    }

    /**
     * img is a drawable id written as text, or "R.drawable.<name>".
     */
    fun setLeftImg(img: String) {
        // If the string cannot be resolved, nothing happens and the current image stays.
        drawableId(img)?.let { setLeftImg(it) }
    }

    fun setLeftImgStartMargin(@Px margin: Int) {
        // updateLayoutParams assigns the changed params back to the view, which requests a new
        // layout.
        startImgView.updateLayoutParams<LayoutParams> { marginStart = margin }
    }

    /**
     * Replaces the default tap, which calls onBack.
     */
    fun setOnLeftImgClickListener(listener: (View) -> Unit) {
        startImgView.click(listener)
    }

    /**
     * img as in setLeftImg; the end image shows once it is set.
     */
    fun setRightImg(img: String) {
        // On a failed lookup the end image keeps its state, so it stays GONE if it was never set.
        drawableId(img)?.let {
            endImgView.setImageResource(it)
            endImgView.visibility = View.VISIBLE
        }
    }

    fun setRightImgEndMargin(@Px margin: Int) {
        endImgView.updateLayoutParams<LayoutParams> { marginEnd = margin }
    }

    fun setOnRightImgClickListener(listener: (View) -> Unit) {
        endImgView.click(listener)
    }

    /**
     * A numeric string is used directly as an id without checking it; otherwise the prefix is
     * removed and the name is looked up in the app package, so "R.drawable.ic_share" becomes
     * "ic_share", and getIdentifier's 0 for a missing name becomes null.
     */
    private fun drawableId(img: String): Int? = img.toIntOrNull()
        ?: resources.getIdentifier(img.removePrefix("R.drawable."), "drawable", context.packageName).takeIf { it != 0 }


}

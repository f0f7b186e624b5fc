/*
 * Covers the base UI classes through small subclasses defined here. These include the merged
 * activity's inset margins, binding fragments and a dialog fragment (also when shown after state
 * is saved), and the loading counter on BaseViewModel. The tests also cover BottomListDialog,
 * WaitDialog, and opening PictureSelector's preview with the engines and style the app configures.
 * Each subclass records what its base hands to initView, so the test can compare it with the views
 * the framework actually shows.
 */
package com.lannora.base.ui

import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.view.ViewGroup.MarginLayoutParams
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.databinding.Observable
import com.lannora.base.R
import com.lannora.base.config.ExoPlayerEngine
import com.lannora.base.config.GlideEngine
import com.lannora.base.config.pictureSelectorStyle
import com.lannora.base.databinding.WebActivityBinding
import com.lannora.base.databinding.WebFragmentBinding
import com.lannora.base.dialog.BottomListDialog
import com.lannora.base.dialog.WaitDialog
import com.lannora.base.utils.openPreview
import androidx.media3.ui.PlayerView
import com.luck.picture.lib.PictureSelectorPreviewFragment
import com.luck.picture.lib.adapter.holder.PreviewVideoHolder
import com.luck.picture.lib.basic.PictureSelectorTransparentActivity
import com.luck.picture.lib.config.SelectorProviders
import com.luck.picture.lib.entity.LocalMedia
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper.idleMainLooper
import java.time.Duration

/**
 * Keeps the binding the base class created, so the test can compare it with views found by id.
 */
class BindActivity : BaseMergeActivity<WebActivityBinding>() {
    var bound: WebActivityBinding? = null
    override fun getLayoutId() = R.layout.web_activity
    override fun initView(savedInstanceState: Bundle?) {
        super.initView(savedInstanceState)
        bound = dataBinding
    }
}

/**
 * Records the view passed to initView, so the test can compare it with the binding's root.
 */
class BindFragment : BaseBindFragment<WebFragmentBinding>() {
    var bound: View? = null
    override fun getLayoutId() = R.layout.web_fragment
    override fun initView(view: View) { bound = view }
}

class BindDialog : BaseBindDialogFragment<WebFragmentBinding>() {
    var bound: View? = null
    override fun getLayoutId() = R.layout.web_fragment
    override fun initView(view: View) { bound = view }
}

/**
 * Makes the protected loading helpers callable from the test.
 */
class LoadingModel : BaseViewModel() {
    fun show() = showLoading()
    fun hide() = hideLoading()
    fun forceHide() = forceHideLoading()
}

@RunWith(RobolectricTestRunner::class)
class ScreenDialogMediaTest {
    /**
     * setup runs create through resume, so initView has already run before each test.
     */
    private val controller = Robolectric.buildActivity(BindActivity::class.java).setup()
    private val act = controller.get()

    @Test
    fun screens() {
        assertSame(act.findViewById<View>(R.id.titleBar), act.bound!!.titleBar)
        val root = act.bound!!.root
        val insets = WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(1, 2, 3, 4)).build()
        // With only system-bar insets of 1, 2, 3 and 4 dispatched, the left, right and bottom
        // margins take those insets. The top margin stays 0.
        ViewCompat.dispatchApplyWindowInsets(root, insets)
        val lp = root.layoutParams as MarginLayoutParams
        assertEquals(listOf(1, 0, 3, 4), listOf(lp.leftMargin, lp.topMargin, lp.rightMargin, lp.bottomMargin))

        val fm = act.supportFragmentManager
        val fragment = BindFragment()
        fm.beginTransaction().add(R.id.container, fragment).commitNow()
        assertSame(fragment.dataBinding.root, fragment.bound)
        assertNotNull(fragment.dataBinding.webContent)
        // Shown without a tag. After dismiss, no fragment remains under the tag "BindDialog".
        val dialog = BindDialog().apply { show(fm) }
        idleMainLooper()
        assertTrue(dialog.dialog!!.isShowing)
        // The fragment's bound view sits directly in the dialog's content frame.
        assertSame(dialog.bound!!.parent, dialog.dialog!!.findViewById(android.R.id.content))
        dialog.dismiss()
        idleMainLooper()
        assertNull(fm.findFragmentByTag("BindDialog"))
        // State is saved before the next show, and the dialog still appears once the activity
        // resumes.
        controller.pause().stop().saveInstanceState(Bundle())
        val late = BindDialog().show(fm)
        controller.start().resume()
        idleMainLooper()
        assertTrue(late.dialog!!.isShowing)

        val model = LoadingModel()
        val seen = mutableListOf<Int>()
        model.addOnPropertyChangedCallback(object : Observable.OnPropertyChangedCallback() {
            override fun onPropertyChanged(sender: Observable?, propertyId: Int) { seen += propertyId }
        })
        // The explicit id is passed through unchanged, while notifyChange reports id 0.
        model.notifyPropertyChanged(5)
        model.notifyChange()
        assertEquals(listOf(5, 0), seen)
        // Loading is counted: two shows and one hide leave 1. Two more hides bring it to 0, not
        // below. forceHide resets it to 0 whatever the count. Each value is read only after the
        // looper drains.
        model.show(); model.show(); model.hide()
        idleMainLooper()
        assertEquals(1, model.loadingLiveData.value)
        model.hide(); model.hide()
        idleMainLooper()
        assertEquals(0, model.loadingLiveData.value)
        model.show(); model.show(); model.forceHide()
        idleMainLooper()
        assertEquals(0, model.loadingLiveData.value)
    }

    @Test
    fun dialogs() {
        val d = BottomListDialog(act)
        d.setItemList("A", "B")
        d.setItemTextSize(20); d.setItemTextColor(Color.RED); d.setItemTextBold(true)
        d.setCancelTextColor(Color.BLUE)
        val clicks = mutableListOf<Any>()
        d.setCallback { clicks += it }
        d.setCallbackResId { clicks += it }
        d.show()
        val content = d.findViewById<LinearLayout>(R.id.content)!!
        val cancel = d.findViewById<TextView>(R.id.cancel)!!
        // The layout holds 2n − 1 children for n items: 2 items give 3 and 3 give 5. So item "B"
        // is at index 2.
        assertEquals(3, content.childCount)
        val b = content.getChildAt(2) as TextView
        // Sizes are scaled by density: 20 becomes 20 × density pixels. Cancel shares the item size
        // until it is set on its own, and the later size 9 gives 9 × density.
        val px = 20 * act.resources.displayMetrics.density
        assertEquals(listOf<Any>(px, Color.RED, Typeface.BOLD), listOf(b.textSize, b.currentTextColor, b.typeface.style))
        assertEquals(listOf<Any>("取消", px, Color.BLUE, Typeface.NORMAL), listOf(cancel.text, cancel.textSize, cancel.currentTextColor, cancel.typeface.style))
        b.performClick()
        assertFalse(d.isShowing)
        // Tapping "B" dismisses the dialog and fires both callbacks, one with the index 1 and one
        // with the text "B", in that order.
        assertEquals(listOf<Any>(1, "B"), clicks)
        // An item list given as a string resource shows that string.
        d.setItemList(R.string.app_name)
        assertEquals("Base", (content.getChildAt(0) as TextView).text)
        d.setCancelTxt("No"); d.setCancelTextSize(9); d.setCancelTextBold(true)
        d.setItemList(listOf("X", "Y", "Z"))
        d.show()
        assertEquals(5, content.childCount)
        assertEquals(listOf<Any>("No", 9 * px / 20, Typeface.BOLD), listOf(cancel.text, cancel.textSize, cancel.typeface.style))
        cancel.performClick()
        assertFalse(d.isShowing)

        val label = { w: WaitDialog -> w.findViewById<TextView>(R.id.loading_message)!! }
        // The message label is hidden when the dialog gets an empty message.
        assertEquals(View.GONE, label(WaitDialog(act, "")).visibility)
        act.showLoading("Loading")
        val wait = ShadowDialog.getLatestDialog() as WaitDialog
        assertEquals("Loading", label(wait).text)
        act.showLoading("More")
        // A second showLoading reuses the dialog already shown and only changes its text.
        assertSame(wait, ShadowDialog.getLatestDialog())
        assertEquals("More", label(wait).text)
        act.dismissLoading()
        assertFalse(wait.isShowing)
        act.showLoading()
        val wait2 = ShadowDialog.getLatestDialog() as WaitDialog
        assertEquals(View.GONE, label(wait2).visibility)
        // Destroying the activity closes the wait dialog that is still open.
        controller.pause().stop().destroy()
        assertFalse(wait2.isShowing)
    }

    @Test
    fun preview() {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val dir = act.cacheDir
        val medias = arrayListOf(
            LocalMedia.generateLocalMedia("$dir/a.jpg", "image/jpeg"),
            LocalMedia.generateLocalMedia("$dir/b.mp4", "video/mp4"))
        // Opening the preview configures the shared selector config with the Glide engine
        // singleton, the ExoPlayer engine and the app's style. It also starts an activity that the
        // package manager can resolve.
        act.openPreview(medias, 1)
        val intent = shadowOf(act).nextStartedActivity
        assertNotNull(act.packageManager.resolveActivity(intent, 0))
        val config = SelectorProviders.getInstance().selectorConfig
        assertSame(GlideEngine.createGlideEngine(), config.imageEngine)
        assertTrue(config.videoPlayerEngine is ExoPlayerEngine)
        assertSame(pictureSelectorStyle, config.selectorStyle)
        // Built from the same intent, the preview shows a single preview fragment on item 1, with
        // both medias in order and a player attached to the video holder.
        val preview = Robolectric.buildActivity(PictureSelectorTransparentActivity::class.java, intent).setup().get()
        idleMainLooper()
        val fragment = preview.supportFragmentManager.fragments.single() as PictureSelectorPreviewFragment
        assertEquals(1, fragment.viewPager2.currentItem)
        assertEquals(medias, fragment.adapter.let { (0 until it.itemCount).map { i -> it.getItem(i) } })
        val player = (fragment.adapter.getCurrentHolder(1) as PreviewVideoHolder).videoPlayer as PlayerView
        assertNotNull(player.player)
    }
}

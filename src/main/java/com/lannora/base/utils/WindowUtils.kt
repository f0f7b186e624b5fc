/*
 * Reads and toggles the status bar, the navigation bar and the soft keyboard through AndroidX
 * window insets for a given view or window.
 */
package com.lannora.base.utils

import android.view.View
import android.view.Window
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

// Status bar

fun getStatusBarHeight(window: Window): Int {
    // Heights ignore visibility, so a hidden bar still reports its size. Before the view is
    // attached there are no root insets, and 0 is returned.
    return ViewCompat.getRootWindowInsets(window.decorView)
        ?.getInsetsIgnoringVisibility(WindowInsetsCompat.Type.statusBars())?.top ?: 0
}

fun statusBarIsVisible(view: View): Boolean {
    // With no insets yet, the system bars are assumed visible, while imeIsVisible assumes the
    // keyboard is hidden.
    return ViewCompat.getRootWindowInsets(view)?.isVisible(WindowInsetsCompat.Type.statusBars())
        ?: true
}

/**
 * Evaluates to null and does nothing when no insets controller can be found for the view.
 */
fun showStatusBar(view: View) =
    ViewCompat.getWindowInsetsController(view)?.show(WindowInsetsCompat.Type.statusBars())

fun hideStatusBar(view: View) =
    ViewCompat.getWindowInsetsController(view)?.hide(WindowInsetsCompat.Type.statusBars())

// Navigation bar

fun getNavigationBarHeight(view: View): Int {
    return ViewCompat.getRootWindowInsets(view)
        ?.getInsetsIgnoringVisibility(WindowInsetsCompat.Type.navigationBars())?.bottom ?: 0
}

fun navigationBarIsVisible(view: View): Boolean {
    return ViewCompat.getRootWindowInsets(view)?.isVisible(WindowInsetsCompat.Type.navigationBars())
        ?: true
}

fun showNavigationBar(view: View) =
    ViewCompat.getWindowInsetsController(view)?.show(WindowInsetsCompat.Type.navigationBars())

fun hideNavigationBar(view: View) =
    ViewCompat.getWindowInsetsController(view)?.hide(WindowInsetsCompat.Type.navigationBars())

// Ime

fun imeIsVisible(view: View): Boolean {
    return ViewCompat.getRootWindowInsets(view)?.isVisible(WindowInsetsCompat.Type.ime()) ?: false
}

fun showIme(view: View) =
    ViewCompat.getWindowInsetsController(view)?.show(WindowInsetsCompat.Type.ime())

fun hideIme(view: View) =
    ViewCompat.getWindowInsetsController(view)?.hide(WindowInsetsCompat.Type.ime())

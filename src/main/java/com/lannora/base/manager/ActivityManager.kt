/*
 * Adds each activity on creation and removes it on destruction, so the list is in creation order,
 * and nothing is tracked before init runs.
 */
package com.lannora.base.manager

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Keeps the app's live activities, oldest first, through activity lifecycle callbacks.
 */
object ActivityManager {
    private val liveActivities = mutableListOf<Activity>()

    /**
     * A read-only view of the same list, not a copy, so it changes as activities come and go.
     */
    val activities: List<Activity> get() = liveActivities

    /**
     * Each call registers another callback, so calling init twice adds every activity twice.
     */
    fun init(application: Application) {
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                liveActivities.add(activity)
            }

            override fun onActivityDestroyed(activity: Activity) {
                liveActivities.remove(activity)
            }

            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        })
    }
}

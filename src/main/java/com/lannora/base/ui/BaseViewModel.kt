package com.lannora.base.ui

import androidx.databinding.Observable
import androidx.databinding.Observable.OnPropertyChangedCallback
import androidx.databinding.PropertyChangeRegistry
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

open class BaseViewModel : ViewModel(), Observable {
    private val callbacks: PropertyChangeRegistry = PropertyChangeRegistry()
    private val _loadingLiveData = MutableLiveData<Int>()
    var loadingLiveData: LiveData<Int> = _loadingLiveData
    private var loadingCount = 0

    override fun addOnPropertyChangedCallback(callback: OnPropertyChangedCallback) {
        callbacks.add(callback)
    }

    override fun removeOnPropertyChangedCallback(callback: OnPropertyChangedCallback) {
        callbacks.remove(callback)
    }

    /**
     * Notifies observers that all properties of this instance have changed.
     */
    fun notifyChange() {
        // Field id 0 tells observers that every property changed.
        callbacks.notifyCallbacks(this, 0, null)
    }

    /**
     * Notifies observers that a specific property has changed. The getter for the property
     * that changes should be marked with [Bindable] to generate a field in
     * `BR` to be used as `fieldId`.
     *
     * @param fieldId The generated BR id for the Bindable field.
     */
    fun notifyPropertyChanged(fieldId: Int) {
        callbacks.notifyCallbacks(this, fieldId, null)
    }

    protected fun showLoading() {
        // Counts pending loads: each show adds one and each hide removes one, and loading stays
        // visible while the count is above 0. Two shows and one hide leave 1.
        _loadingLiveData.postValue(++loadingCount)
    }

    protected fun hideLoading() {
        // Clamped at 0, so an extra hide never makes the count negative.
        loadingCount = (loadingCount - 1).coerceAtLeast(0)
        _loadingLiveData.postValue(loadingCount)
    }

    /**
     * 强制隐藏loading弹窗
     */
    protected fun forceHideLoading() {
        // Resets the count no matter how many shows are still pending.
        loadingCount = 0
        _loadingLiveData.postValue(0)
    }
}

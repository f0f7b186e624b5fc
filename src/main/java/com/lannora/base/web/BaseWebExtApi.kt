/*
 * Extension point for web bridge methods; both invoke overloads default to reporting "no
 * override", so implementers override only what they handle.
 */
package com.lannora.base.web

import androidx.fragment.app.Fragment

/**
 * Describe：支持拓展接口能力
 */
interface BaseWebExtApi {

    fun invoke(fragment: Fragment, method: String, params: String):String{
        return "no override"
    }

    fun invoke(fragment: Fragment, method: String, params: String, callback: ICallback){
        callback.onFail("no override")
    }

}

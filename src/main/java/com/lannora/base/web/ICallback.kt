/*
 * Reports an asynchronous call's outcome as either success data or a failure message.
 */
package com.lannora.base.web

interface ICallback {

    fun onSuccess(data:String)

    fun onFail(failMsg:String)

}

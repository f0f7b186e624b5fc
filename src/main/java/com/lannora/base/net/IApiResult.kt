/*
 * Shape of a decoded API response: its code, the success code, an optional payload and a message.
 */
package com.lannora.base.net

interface IApiResult<R> {
    val successCode: Int
    val apiCode: Int
    val apiData: R?
    val apiMsg: String
}

/*
 * Exception holding an HTTP status code and an optional response body text.
 */
package com.lannora.base.net

data class NetException(
        val code: Int,
        val msg: String?
) : Exception(msg)

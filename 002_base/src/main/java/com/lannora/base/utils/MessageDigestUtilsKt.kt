@file:JvmName("MessageDigestUtilsKt")

package com.lannora.base.utils

import java.security.MessageDigest

/** md5 加密 */
fun md5(str: String): String {
    val digest = MessageDigest.getInstance("MD5")
    val result = digest.digest(str.toByteArray())
    println("result${result.size}")
    return toHex(result)
}

fun toHex(byteArray: ByteArray): String {
    val sb = StringBuilder()
    byteArray.forEach {
        // Masking turns the signed byte into 0..255, e.g. -1 becomes 255, "ff".
        val hex = it.toInt() and 0xFF
        val hexStr = Integer.toHexString(hex)
        // Pads to two digits, e.g. 0x0a gives "0a", so output is twice the byte count.
        if (hexStr.length == 1) {
            sb.append("0").append(hexStr)
        } else {
            sb.append(hexStr)
        }
    }
    return sb.toString()
}

/** sha1 加密 */
fun sha1(str: String): String {
    val digest = MessageDigest.getInstance("SHA-1")
    val result = digest.digest(str.toByteArray())
    return toHex(result)
}

/** sha256 加密 */
fun sha256(str: String): String {
    val digest = MessageDigest.getInstance("SHA-256")
    val result = digest.digest(str.toByteArray())
    return toHex(result)
}

/*
 * Hashes a string's bytes with MD5, SHA-1 or SHA-256 and writes the digest as lowercase hex
 * through toHex. The String properties run the same functions.
 */
package com.lannora.base.utils

import java.security.MessageDigest

fun md5(str: String): String {
    val digest = MessageDigest.getInstance("MD5")
    // Kotlin's toByteArray encodes as UTF-8, so the hash covers the UTF-8 bytes.
    val result = digest.digest(str.toByteArray())
    return toHex(result)
}

fun toHex(byteArray: ByteArray): String{
    // 把每一个byte 做一个与运算 0xff
    val hexString = StringBuilder()
    byteArray.forEach {
        // 与运算
        val hex =it.toInt() and 0xff
        // 转为 16 进制
        val hexStr = Integer.toHexString(hex)
        // Values below 16 give one digit, so 10 becomes a and is padded to 0a, keeping two
        // characters per byte.
        if (hexStr.length == 1) hexString.append("0").append(hexStr)
        else hexString.append(hexStr)
    }
    return hexString.toString()
}

fun sha1(str: String): String {
    val digest = MessageDigest.getInstance("SHA-1")
    val result = digest.digest(str.toByteArray())
    return toHex(result)
}

fun sha256(str: String): String {
    val digest = MessageDigest.getInstance("SHA-256")
    val result = digest.digest(str.toByteArray())
    return toHex(result)
}

// String 扩展
val String.md5: String get() = md5(this)
val String.sha1: String get() = sha1(this)
val String.sha256: String get() = sha256(this)

@file:JvmName("FileUtilsKt")

package com.lannora.base.utils

import java.io.File

/**
 * Recurses into directories; a null listFiles() result is skipped.
 */
fun deleteFile(file: File) {
    if (file.isDirectory) {
        file.listFiles()?.forEach {
            deleteFile(it)
        }
    } else {
        file.delete()
    }
}

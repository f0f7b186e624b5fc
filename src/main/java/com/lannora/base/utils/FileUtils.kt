package com.lannora.base.utils

import java.io.File

/**
 * Recurses into directories, then deletes the directory itself; a null listFiles() result is
 * skipped.
 */
fun deleteFile(file: File) {
    if (file.isDirectory) {
        file.listFiles()?.forEach {
            deleteFile(it)
        }
        file.delete()
    } else {
        file.delete()
    }
}

/*
 * Extracts every entry of a zip archive under a target folder, and packs a list of plain files, or
 * the top-level files of one folder, into a new flat archive. Both directions copy bytes through a
 * 1 KB buffer and rely on createFile to make the target file and its missing parent folders first.
 * Streams are closed after each entry and once more in finally, so an exception in the middle of a
 * copy still releases them.
 */
package com.lannora.base.utils

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import okhttp3.internal.closeQuietly

object ZipUtil {

    /**
     * 解压缩
     * @param zipFile 压缩文件路径
     * @param descDir 目标文件路径
     */
    @JvmStatic
    fun unzip(zipFile: String, descDir: String) {
        val buffer = ByteArray(1024)
        var inputStream: InputStream? = null
        var outputStream: OutputStream? = null

        // The archive is opened outside try, so if it cannot be read the exception propagates with
        // nothing left to close.
        val zf = ZipFile(zipFile)
        try {
            val entries = zf.entries()

            while (entries.hasMoreElements()) {
                val zipEntry = entries.nextElement()
                val zipEntryName = zipEntry.name
                val descFilePath = descDir + File.separator + zipEntryName
                // Skip entries that would end up outside the target directory
                if (!File(descFilePath).canonicalPath.startsWith(File(descDir).canonicalPath + File.separator)) {
                    continue
                }
                // Directory entries create their folders; a file entry creates its missing parent
                // folders, as many zips hold no entries for folders.
                val descFile = createFile(descFilePath, zipEntry.isDirectory)

                if (!zipEntry.isDirectory) {
                    inputStream = zf.getInputStream(zipEntry)
                    outputStream = FileOutputStream(descFile)
                    while (true) {
                        // read returns -1 at the end of the entry, which ends the copy.
                        val read = inputStream.read(buffer)
                        if (read <= 0) {
                            break
                        }
                        outputStream.write(buffer, 0, read)
                    }
                    inputStream.closeQuietly()
                    outputStream.closeQuietly()
                }
            }
        } finally {
            inputStream?.closeQuietly()
            outputStream?.closeQuietly()
            // The archive itself is closed last, after any entry streams.
            zf.close()
        }
    }

    @Throws(IOException::class)
    private fun createFile(filePath: String, isDirectory: Boolean): File {
        val file = File(filePath)
        if (isDirectory) {
            file.mkdirs()
        } else {
            file.parentFile?.mkdirs()
            // An existing file is kept here and is then truncated by the FileOutputStream that
            // opens it.
            file.createNewFile()
        }
        return file
    }

    /**
     * 压缩文件
     * @param files 要压缩的文件
     * @param zipFilePath 压缩包存储路径
     */
    @JvmStatic
    fun zip(files: List<File>, zipFilePath: String) {
        // An empty list returns before any zip file is created on disk.
        if (files.isEmpty()) {
            return
        }
        // 创建Zip包
        val zipFile = createFile(zipFilePath, false)
        var inputStream: FileInputStream? = null
        var zipOutputStream: ZipOutputStream? = null
        val buffer = ByteArray(1024)

        try {
            // 创建ZipOutputStream
            zipOutputStream = ZipOutputStream(FileOutputStream(zipFile))

            // 压缩
            for (file in files) {
                // 如果不存在
                if (!file.isFile) {
                    // Missing files and folders are skipped without an error.
                    continue
                }
                // Entries carry only the file name, not its folder, so two files with the same
                // name in different folders make putNextEntry throw a ZipException for the
                // duplicate entry.
                zipOutputStream.putNextEntry(ZipEntry(file.name))
                inputStream = FileInputStream(file)

                while (true) {
                    val read = inputStream.read(buffer)
                    if (read <= 0) {
                        break
                    }
                    zipOutputStream.write(buffer, 0, read)
                }
                zipOutputStream.closeEntry()
                inputStream.close()
            }
        } finally {
            inputStream?.close()
            zipOutputStream?.close()
        }
    }

    /**
     * 根据文件夹压缩文件
     */
    @JvmStatic
    fun zipByFolder(fileDir: String, zipFilePath: String) {
        val folder = File(fileDir)
        if (folder.exists() && folder.isDirectory) {
            // Only direct children are passed on. Subfolders are dropped by the isFile check in
            // zip, so nested content is not archived. Nothing happens if the path is missing or is
            // a file.
            val filesList = folder.listFiles()!!.toList()
            zip(filesList, zipFilePath)
        }
    }

}

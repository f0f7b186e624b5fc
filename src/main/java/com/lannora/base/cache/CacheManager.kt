/*
 * Wraps one MMKV key-value store behind typed put and get calls. init must run before any other
 * member, because mmkv is lateinit and reading it earlier throws. Primitives, strings and
 * Parcelables go straight to MMKV's typed encoders. Any other object is turned into JSON by Gson,
 * stored as a string, and read back through getString and Gson using a given or inferred Type.
 */
package com.lannora.base.cache

import android.app.Application
import android.os.Parcelable
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.tencent.mmkv.MMKV
import java.lang.reflect.Type

object CacheManager {

    lateinit var mmkv: MMKV
    val gson by lazy { Gson() }

    /**
     * processMode 为 SINGLE_PROCESS_MODE 代表单进程模式，2 为 MULTI_PROCESS_MODE 获取多进程同步模式
     */
    @JvmStatic
    fun init(context: Application, processMode: Int = MMKV.MULTI_PROCESS_MODE) {
        MMKV.initialize(context)
        // The store ID is the package name, so every caller shares one store; calling init again
        // replaces mmkv.
        mmkv = MMKV.mmkvWithID(context.packageName, processMode)
    }

    @JvmStatic
    fun getAllKeys(): Array<String> {
        // A null key list comes back as an empty array.
        return mmkv.allKeys() ?: emptyArray()
    }

    fun containsKey(key: String): Boolean {
        return mmkv.containsKey(key)
    }

    @JvmStatic
    fun remove(vararg keys: String) {
        mmkv.removeValuesForKeys(keys)
    }

    @JvmStatic
    fun put(key: String, value: String): Boolean {
        return mmkv.encode(key, value)
    }

    @JvmStatic
    fun getString(key: String , def: String? = null): String? {
        // Returns def when the key is absent.
        return mmkv.decodeString(key, def)
    }

    @JvmStatic
    fun put(key: String, value: Int): Boolean {
        return mmkv.encode(key, value)
    }

    @JvmStatic
    fun getInt(key: String,  def: Int = 0): Int {
        return mmkv.decodeInt(key, def)
    }

    @JvmStatic
    fun put(key: String, value: Long): Boolean {
        return mmkv.encode(key, value)
    }

    @JvmStatic
    fun getLong(key: String, def: Long = 0): Long {
        return mmkv.decodeLong(key, def)
    }

    @JvmStatic
    fun put(key: String, value: Float): Boolean {
        return mmkv.encode(key, value)
    }

    @JvmStatic
    fun getFloat(key: String, def: Float = 0f): Float {
        return mmkv.decodeFloat(key, def)
    }

    @JvmStatic
    fun put(key: String, value: Double): Boolean {
        return mmkv.encode(key, value)
    }

    @JvmStatic
    fun getDouble(key: String, def: Double = 0.0): Double {
        return mmkv.decodeDouble(key, def)
    }

    @JvmStatic
    fun put(key: String, value: Boolean): Boolean {
        return mmkv.encode(key, value)
    }

    @JvmStatic
    fun getBoolean(key: String, def: Boolean = false): Boolean {
        return mmkv.decodeBool(key, def)
    }

    @JvmStatic
    fun put(key: String, value: Parcelable): Boolean {
        return mmkv.encode(key, value)
    }

    @JvmStatic
    fun <T : Parcelable> get(key: String, clazz: Class<T>): T? {
        return mmkv.decodeParcelable(key, clazz)
    }

    /**
     * 存储自定义对象
     *
     * @param key 键
     * @param obj 自定义对象
     */
    @JvmStatic
    fun put(key: String, obj: Any) {
        // This overload is picked only when no typed put fits the static type, so an Int held in
        // an Any variable, such as 5, is stored as the JSON text "5" and getInt cannot read it
        // back.
        val json = gson.toJson(obj)
        // Empty JSON is not stored, and encode's Boolean is dropped, so callers get no success
        // signal.
        if (!json.isNullOrEmpty()) put(key, json)
    }

    /**
     * 获取自定义对象
     *
     * @param key  键
     * @param type 类型
     * @return 获取存储的自定义对象
     */
    @JvmStatic
    fun <T> get(key: String, type: Type): T? {
        val json = getString(key)
        // A missing or empty value gives null, while malformed JSON makes Gson throw.
        return if (json.isNullOrEmpty()) null else gson.fromJson(json, type)
    }

    /**
     * 获取自定义对象（泛型推测）
     */
    @JvmStatic
    inline fun <reified T> get(key: String): T? {
        val json = getString(key)
        // Only T's raw class is passed, so T's type arguments are lost; use getList or getMap for
        // collections.
        return if (json.isNullOrEmpty()) null else gson.fromJson(json, TypeToken.getParameterized(T::class.java).type)
    }

    /**
     * 获取自定义数组（泛型推测）
     */
    @JvmStatic
    inline fun <reified T> getList(key: String): MutableList<T>? {
        // Builds a List<T> type so that Gson creates T elements rather than generic maps.
        return get<MutableList<T>>(key, TypeToken.getParameterized(MutableList::class.java, T::class.java).type)
    }

    /**
     * 获取自定义Map
     *
     * @param key        键
     * @param keyClazz   Map的Key类型
     * @param valueClazz Map的Value类型
     * @return Map<K, V>
     */
    @JvmStatic
    fun <K, V> getMap(key: String, keyClazz: Class<K>, valueClazz: Class<V>): MutableMap<K, V>? {
        return get<MutableMap<K, V>>(key, TypeToken.getParameterized(MutableMap::class.java, keyClazz, valueClazz).type)
    }

    /**
     * 获取自定义Map（泛型推测）
     */
    @JvmStatic
    inline fun <reified T> getMap(key: String): MutableMap<String, T>? {
        // Keys are read back as String, so a map stored with Int keys, such as {1=a}, returns its
        // key as "1".
        return getMap(key, String::class.java, T::class.java)
    }
}

/*
 * Stand-in for Chaquopy's Python runtime (com.chaquo.python), whose interpreter runs only from
 * Android native libraries. It keeps the members that the app calls and "runs" the engine's
 * modules, which are the Kotlin stand-ins in package pyengine.
 */
package com.chaquo.python

import com.chaquo.python.android.AndroidPlatform
import java.lang.reflect.InvocationTargetException

class Python private constructor() {
    private val os = pyengine.Os()
    private val modules: Map<String, Any> =
        mapOf("os" to os, "jens_android" to pyengine.JensAndroid(os), "probe" to pyengine.Probe(os))

    fun getModule(name: String): PyObject =
        PyObject(modules[name] ?: throw PyException("ModuleNotFoundError: No module named '$name'"))

    companion object {
        private var instance: Python? = null

        @JvmStatic @Synchronized fun isStarted(): Boolean = instance != null

        @JvmStatic @Synchronized fun start(platform: AndroidPlatform) {
            check(instance == null) { "Python already started" }
            instance = Python()
        }

        @JvmStatic @Synchronized fun getInstance(): Python =
            instance ?: throw IllegalStateException("Python is not started")
    }
}

class PyException(message: String) : RuntimeException(message)

/** A value on the Python side: calls go to the wrapped object's members by name. */
class PyObject(private val value: Any?) {
    fun callAttr(name: String, vararg args: Any?): PyObject {
        val target = value ?: throw PyException("AttributeError: 'NoneType' has no attribute '$name'")
        val plain = args.map { if (it is PyObject) it.value else it }.toTypedArray()
        val method = target.javaClass.methods.firstOrNull { it.name == name && it.parameterCount == plain.size }
            ?: throw PyException("AttributeError: ${target.javaClass.simpleName} has no attribute '$name'")
        return try { PyObject(method.invoke(target, *plain)) }
        catch (e: InvocationTargetException) { throw e.targetException }
    }

    /** Attribute (or mapping item) by name, as `obj["name"]`. */
    operator fun get(key: String): PyObject? {
        val target = value ?: return null
        if (target is Map<*, *>) return target[key]?.let(::PyObject)
        val getter = target.javaClass.methods.firstOrNull {
            it.parameterCount == 0 && it.name == "get" + key.replaceFirstChar(Char::uppercase)
        } ?: return null
        return PyObject(getter.invoke(target))
    }

    fun toInt(): Int = (value as Number).toInt()

    override fun toString(): String = value.toString()
}

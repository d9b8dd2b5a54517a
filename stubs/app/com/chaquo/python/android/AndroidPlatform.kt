/* Stand-in for Chaquopy's AndroidPlatform: the context that Python.start is given. */
package com.chaquo.python.android

import android.content.Context

class AndroidPlatform(val context: Context)

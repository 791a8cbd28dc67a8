/*
 * Keeps the running Application in instance once onCreate runs; reading it before then throws
 * UninitializedPropertyAccessException.
 */
package com.obtelin.app

import android.app.Application

class MinuitApp : Application() {
    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    companion object {
        lateinit var instance: MinuitApp
            private set
    }
}

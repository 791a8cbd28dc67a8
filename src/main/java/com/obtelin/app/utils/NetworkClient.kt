package com.obtelin.app.utils

import okhttp3.OkHttpClient

object NetworkClient {
    /** The app's shared client; providers derive their own settings from it. */
    val default: OkHttpClient = OkHttpClient()
}

package com.obtelin.app.utils

import java.util.Locale

object UserPreferences {
    /** The language that labels follow: the device's. */
    val currentLanguage: String
        get() = Locale.getDefault().language
}

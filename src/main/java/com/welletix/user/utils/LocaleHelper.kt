package com.welletix.user.utils

import android.content.Context
import com.welletix.user.KneebuApplication
import java.util.Locale

/**
 * Applies the language saved as "locale_lang" (English when none is saved) to a context.
 */
object LocaleHelper {

    fun setLocale(context: Context): Context {
        return updateNewLocale(context, KneebuApplication.selectedLang ?: "en")
    }

    fun updateNewLocale(context: Context, language: String): Context {
        val locale = Locale(language)
        Locale.setDefault(locale)
        val configuration = context.resources.configuration
        configuration.setLocale(locale)
        @Suppress("DEPRECATION")
        context.resources.updateConfiguration(configuration, context.resources.displayMetrics)
        return context.createConfigurationContext(configuration)
    }
}

package com.welletix.user.utils

import android.content.Context
import com.welletix.user.KneebuApplication
import java.util.Locale

/**
 * Applies the language saved as "locale_lang" to a context; until the first start saves one, the
 * device language stays.
 */
object LocaleHelper {

    fun setLocale(context: Context): Context {
        // Null until the first start saves a language; the context is then returned unchanged.
        val language = KneebuApplication.selectedLang ?: return context
        return updateNewLocale(context, language)
    }

    fun updateNewLocale(context: Context, language: String): Context {
        val locale = Locale(language)
        // Also changes the process-wide default locale, not just this context.
        Locale.setDefault(locale)
        val configuration = context.resources.configuration
        configuration.setLocale(locale)
        @Suppress("DEPRECATION")
        context.resources.updateConfiguration(configuration, context.resources.displayMetrics)
        return context.createConfigurationContext(configuration)
    }
}

/*
 * Base for activities that passes both the base context and every configuration context through
 * LocaleHelper.setLocale, so screens and derived contexts use the locale it applies; loading the
 * class also turns on vector drawables from resources.
 */
package com.welletix.user.activities

import android.content.Context
import android.content.res.Configuration
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import com.welletix.user.utils.LocaleHelper

abstract class BaseActivity : AppCompatActivity() {

    override fun attachBaseContext(newBase: Context?) {
        // A null context skips LocaleHelper and goes straight to the superclass.
        newBase?.let {
            super.attachBaseContext(LocaleHelper.setLocale(it))
        } ?: super.attachBaseContext(newBase)
    }

    override fun createConfigurationContext(overrideConfiguration: Configuration): Context {
        return LocaleHelper.setLocale(super.createConfigurationContext(overrideConfiguration))
    }

    companion object {
        init {
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        }
    }
}

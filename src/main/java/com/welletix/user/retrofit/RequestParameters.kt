package com.welletix.user.retrofit

/**
 * Server address, header names and header values shared by APIServices and its interceptors.
 * The address is a setting: the system property "welletix.base_url", else this machine.
 */
object RequestParameters {

    val BASE_URL: String = System.getProperty("welletix.base_url") ?: "http://127.0.0.1:8089/"

    // Header names
    const val USER_TYPE = "User-Type"
    const val X_API = "X-API-KEY"
    const val ORIGIN_SOURCE = "Origin-Source"
    const val ACCESS_TOKEN = "Access-Token"
    const val LANGUAGE = "Language"
    const val ID = "User-Id"

    // Header values
    const val USER_TYPE_USER = "user"
    const val H_XAPI_KEY = "welletix-local-key"
    const val ORIGIN_SOURCE_VALUE = "android"
    const val ENGLISH_LANG = "en"
    const val SPANISH_LANG = "es"
    const val ITALIAN_LANG = "it"
    const val SWEDISH_LANG = "sv"
}

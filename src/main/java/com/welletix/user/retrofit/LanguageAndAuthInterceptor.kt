/*
 * Maps the app's selected language code to a header value, then picks one of three header sets. A
 * logged-in user gets its stored access token and id. Otherwise, a non-empty Google access token
 * is sent as the access token. Otherwise, no token is sent.
 */
package com.welletix.user.retrofit

import com.welletix.user.KneebuApplication
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

/**
 * Adds the user type, API key, origin source and language headers to every request,
 * plus the access token (and user id when logged in) when one is available.
 */

internal object LanguageAndAuthInterceptor : Interceptor {

	override fun intercept(chain: Interceptor.Chain): Response {

		val original = chain.request()

		val selectedLang: String
		// Only "es", "it" and "sv" have their own values; any other value falls back to English.
		when (KneebuApplication.selectedLang) {
			"es" -> {
				selectedLang = RequestParameters.SPANISH_LANG
			}
			"it" -> {
				selectedLang = RequestParameters.ITALIAN_LANG
			}
			"sv" -> {
				selectedLang = RequestParameters.SWEDISH_LANG
			}
			else -> {
				selectedLang = RequestParameters.ENGLISH_LANG
			}
		}
		val request: Request
		if (KneebuApplication.isLogin) {
			// The stored user is read on every request, so a changed token applies from the next
			// call.
			val user = KneebuApplication.getLoggedInUser(KneebuApplication.pref)
			val authToken = user.access_token
			request = original.newBuilder()
				.header(RequestParameters.USER_TYPE, RequestParameters.USER_TYPE_USER)
				.header(RequestParameters.X_API, RequestParameters.H_XAPI_KEY)
				.header(RequestParameters.ORIGIN_SOURCE, RequestParameters.ORIGIN_SOURCE_VALUE)
				.header(RequestParameters.ACCESS_TOKEN, authToken)
				.header(RequestParameters.LANGUAGE, selectedLang)
				.header(RequestParameters.ID, user.id.toString())
				.method(original.method(), original.body())
				.build()
		} else {
			// Null and empty both mean no Google token. The ?: "" below only satisfies the
			// non-null header argument.
			if (KneebuApplication.googleAccessToken() == null || KneebuApplication.googleAccessToken() == "") {
				request = original.newBuilder()
					.header(RequestParameters.USER_TYPE, RequestParameters.USER_TYPE_USER)
					.header(RequestParameters.LANGUAGE, selectedLang)
					.header(RequestParameters.X_API, RequestParameters.H_XAPI_KEY)
					.header(RequestParameters.ORIGIN_SOURCE, RequestParameters.ORIGIN_SOURCE_VALUE)
					.method(original.method(), original.body())
					.build()

			} else {
				request = original.newBuilder()
					.header(RequestParameters.USER_TYPE, RequestParameters.USER_TYPE_USER)
					.header(RequestParameters.LANGUAGE, selectedLang)
					.header(RequestParameters.ACCESS_TOKEN, KneebuApplication.googleAccessToken() ?: "")
					.header(RequestParameters.X_API, RequestParameters.H_XAPI_KEY)
					.header(RequestParameters.ORIGIN_SOURCE, RequestParameters.ORIGIN_SOURCE_VALUE)
					.method(original.method(), original.body())
					.build()
			}
		}

		// The rebuilt request keeps the original method and body; only headers change.
		return chain.proceed(request)

	}
}

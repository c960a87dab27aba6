package com.welletix.user.retrofit

import android.util.Log
import com.welletix.user.KneebuApplication
import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response

internal object ResponseLoggingInterceptor : Interceptor {
    /**
     * Logs the request headers and the response body to logcat,
     * and logs the user out when the server answers 401 or 403.
     * @param chain The response and request.
     * @return The response from api.
     * @throws IOException If any error occurs while getting response from api.
     */
    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain):Response {
        // A copy of the request is built so that the logged headers are the ones actually sent.
        val request = chain.request().newBuilder().build()
        val response = chain.proceed(request)

        // Only header names are logged, values may hold tokens and keys
        Log.i("Request Headers",request.headers().names().toString())
        // A peeked copy of the body is logged, so the caller still reads the whole body.
        Log.i("Response Body",response.peekBody(Long.MAX_VALUE).string())

        // The response always reaches the caller unchanged. 401 and 403 only trigger different
        // logout routines as a side effect.
        return if (response.code() == 200) {
            response
        } else if (response.code() == 401) {
            KneebuApplication.logoutFromApp(KneebuApplication.applicationContext())
            response
        } else if (response.code() == 403) {
            KneebuApplication.logoutFromAppForbidden(KneebuApplication.applicationContext())
            response
        } else {
            response
        }

    }
}

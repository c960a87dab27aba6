/*
 * Builds a single Retrofit client and exposes its generated ApiServiceInterface proxy as
 * apiInterface. Each call goes through OkHttp with 30-second connect and read timeouts, basic
 * logging, the shared header interceptor and the response interceptor.
 */
package com.welletix.user.retrofit

import com.google.gson.GsonBuilder
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

class APIServices {

    val apiInterface: ApiServiceInterface
    init {
        val httpLoggingInterceptor = HttpLoggingInterceptor()
        httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC)

        val httpClient = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)

        httpClient.addInterceptor(httpLoggingInterceptor)

        httpClient.addInterceptor(LanguageAndAuthInterceptor)
        // The header interceptor is an application interceptor and runs once per call. The
        // response logger is a network interceptor, so it runs for every request actually sent,
        // including redirects.
        httpClient.addNetworkInterceptor(ResponseLoggingInterceptor)

        // Lenient parsing lets Gson accept JSON that is slightly malformed instead of failing the
        // call.
        val gson = GsonBuilder().setLenient().create()
        val retrofit = Retrofit
            .Builder()
            .baseUrl(RequestParameters.BASE_URL)
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create()) // RxJava2 support
            .addConverterFactory(GsonConverterFactory.create(gson))
            .client(httpClient.build())
            .build()

        apiInterface = retrofit.create(ApiServiceInterface::class.java)
    }
}

/*
 * Builds a fresh Retrofit client on each call, with fastjson converting bodies and RxJava
 * Observables as the call type, and returns the generated implementation of the given service
 * interface.
 */
package com.cyderia.het.data.remote;

import com.alibaba.fastjson.support.retrofit.Retrofit2ConverterFactory;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;

public class RetrofitHelper {

    /**
     * 服务器地址；系统属性 het.baseUrl 可指向本机的服务器，每次创建时读取
     */
    private static final String BASE_URL = "https://m.freight-app.example/";

    public static <T> T create(Class<T> service) {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty("het.baseUrl", BASE_URL))
                .addConverterFactory(new Retrofit2ConverterFactory())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build();
        return retrofit.create(service);
    }

}

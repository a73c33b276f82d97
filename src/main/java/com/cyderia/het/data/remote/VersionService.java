/*
 * Declares one Retrofit endpoint, a GET of app/version relative to the base URL, whose JSON reply
 * is parsed into VersionInfo.
 */
package com.cyderia.het.data.remote;

import com.cyderia.het.model.VersionInfo;

import retrofit2.http.GET;
import rx.Observable;

public interface VersionService {

    /**
     * 获取最新版本信息
     */
    @GET("app/version")
    Observable<VersionInfo> loadVersionInfo();

}

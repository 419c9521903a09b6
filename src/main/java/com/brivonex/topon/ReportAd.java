/*
 * Sends each shown or clicked splash ad to the game center as an asynchronous GET through OkHttp,
 * and only logs the failure or the response body. Nothing is returned to the caller. reportAdShow
 * and reportAdClick differ only in the type they pass to sendOkGet.
 */
package com.brivonex.topon;

import android.util.Log;

import com.brivonex.config.LLWConfig;
import com.brivonex.identity.ThirdSDK;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Reports each splash ad that is shown or clicked to the game center.
 */
public class ReportAd {

    private static ReportAd _instance;
    public static ReportAd getInstance() {
        if (_instance == null) {
            _instance = new ReportAd();
        }
        return _instance;
    }
    private String TAG="devuser";

    public void reportAdShow(int networkFirmId, String adsourceId) {
        sendOkGet("show", networkFirmId, adsourceId);
    }

    public void reportAdClick(int networkFirmId, String adsourceId) {
        sendOkGet("click", networkFirmId, adsourceId);
    }

    private void sendOkGet(String type, int networkFirmId, String adsourceId) {
        // The game, channel, version and ad-source values go through ThirdSDK.encodeParam, while
        // type and the int firm id go in as they are. For example, a show from firm 15 with source
        // 100001 and ids 1001, 1 and 1.0 gives
        // /game/adreport?gameId=1001&channelId=1&version=1.0&type=show&networkFirmId=15&adsourceId=100001.
        String url = String.format("%s/game/adreport?gameId=%s&channelId=%s&version=%s&type=%s&networkFirmId=%s&adsourceId=%s",
                LLWConfig.GAMECENTER,
                ThirdSDK.encodeParam(LLWConfig.GAMEID),
                ThirdSDK.encodeParam(LLWConfig.CHANNELID),
                ThirdSDK.encodeParam(LLWConfig.VERSION),
                type,
                networkFirmId,
                ThirdSDK.encodeParam(adsourceId));

        OkHttpClient okHttpClient = new OkHttpClient();
        Call call = okHttpClient.newCall(new Request.Builder().url(url).get().build());
        // enqueue returns at once and the callbacks run on OkHttp's threads, so the report may not
        // have arrived when reportAdShow returns.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d(TAG, "reportAd onFailure: " + e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Log.d(TAG, "reportAd onResponse: " + response.body().string());
            }
        });
    }
}

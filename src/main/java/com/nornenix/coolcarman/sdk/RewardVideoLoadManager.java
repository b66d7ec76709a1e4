/*
 * Starts a reward-video load from the ad SDK and keeps the first ad returned, tracking progress in
 * the public static state. loadAd sets state to 1 at once. The SDK's listener later sets it to 2
 * when at least one ad arrived, or to 0 on an error or an empty or null list. userID must be set
 * before loadAd, because its value is copied into the scene's callback data at call time.
 */
package com.nornenix.coolcarman.sdk;

import android.app.Activity;
import android.content.res.Configuration;
import android.util.Log;

import com.kwad.sdk.api.KsAdSDK;
import com.kwad.sdk.api.KsLoadManager;
import com.kwad.sdk.api.KsRewardVideoAd;
import com.kwad.sdk.api.KsScene;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Preloads the next reward video. state is 0 while none is loaded or loading, 1 while a load runs
 * and 2 once an ad is held.
 */
public class RewardVideoLoadManager {
    private static final String TAG = "RewardVideoLoadManager";

    /**
     * Read and written without synchronization, by loadAd on the caller's thread and by the SDK's
     * listener callbacks.
     */
    public static int state = 0;
    public static String userID;
    private static KsRewardVideoAd rewardVideoAd;

    public static void loadAd(String codeId, int count, Activity activity) {
        // Set before the request is built, so a caller polling state sees the load as running at
        // once.
        state = 1;
        Map<String, String> thirdUserId = new HashMap<>();
        thirdUserId.put("thirdUserId", userID);
        thirdUserId.put("extraData", "testExtraData");
        // codeId must be a decimal number; otherwise Long.parseLong throws NumberFormatException.
        KsScene scene = new KsScene.Builder(Long.parseLong(codeId))
                .screenOrientation(Configuration.ORIENTATION_PORTRAIT)
                .rewardCallbackExtraData(thirdUserId)
                .adNum(count)
                .build();
        // The result arrives later through this listener, and state stays 1 until onError or
        // onRewardVideoAdLoad runs.
        KsAdSDK.getLoadManager().loadRewardVideoAd(scene, new KsLoadManager.RewardVideoAdListener() {
            @Override
            public void onError(int code, String msg) {
                Log.d(TAG, "激励视频广告预加载失败" + code + msg);
                state = 0;
            }

            @Override
            public void onRequestResult(int adNumber) {
                // Only logs the count; state is left to onRewardVideoAdLoad.
                Log.d(TAG, "激励视频广告预加载结果返回 " + adNumber);
            }

            @Override
            public void onRewardVideoAdLoad(List<KsRewardVideoAd> rewardVideoAdList) {
                // Only index 0 is kept, even when count asked for more: count 3 with three ads
                // returned still holds one ad.
                if (rewardVideoAdList != null && rewardVideoAdList.size() > 0) {
                    rewardVideoAd = rewardVideoAdList.get(0);
                    state = 2;
                } else {
                    state = 0;
                }
            }
        });
    }
}

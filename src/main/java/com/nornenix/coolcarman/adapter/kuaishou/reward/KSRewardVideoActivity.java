/*
 * Activity that loads a Kuaishou reward video when it is created, shows it and reports what
 * happens to the page. Each report goes through MainActivity.jsEvent under AdCode.RewardVideoAd as
 * a JSON object with one "event" field. onCreate reads the user extras from the intent, then
 * requestRewardAd builds a portrait scene carrying the user id as callback extra data and starts
 * the load. The first ad returned is shown portrait or landscape according to mIsShowPortrait.
 * Closing the ad, a load error or having no usable ad finishes the activity, while play errors,
 * completion and reward verification only send events. A timer started on portrait display may ask
 * RewardVideoLoadManager to preload, and onDestroy clears that timer.
 */
package com.nornenix.coolcarman.adapter.kuaishou.reward;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.kwad.sdk.api.KsAdSDK;
import com.kwad.sdk.api.KsLoadManager;
import com.kwad.sdk.api.KsRewardVideoAd;
import com.kwad.sdk.api.KsScene;
import com.kwad.sdk.api.KsVideoPlayConfig;
import com.nornenix.coolcarman.MainActivity;
import com.nornenix.coolcarman.R;
import com.nornenix.coolcarman.sdk.AdCode;
import com.nornenix.coolcarman.sdk.RewardVideoLoadManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KSRewardVideoActivity extends Activity {

    private static final String TAG = "KSRewardVideoActivitys";

    private KsRewardVideoAd mRewardVideoAd;
    /**
     * Starts true and only showLandscape sets it false; it is read once the ad loads to choose
     * realShowPortrait or realShowLandscape.
     */
    private boolean mIsShowPortrait = true;
    /**
     * onCreate sets this to portrait before requestRewardAd, so the scene it requests is portrait
     * even when mIsShowPortrait is false.
     */
    private int screenOrientation = Configuration.ORIENTATION_UNDEFINED; // 当前屏幕模式
    private Context mContext;
    /**
     * The no-argument Handler binds to the looper of the thread that creates the activity; it
     * holds the 10-second preload runnable.
     */
    private final Handler handler = new Handler();

    private String userID;
    private int rewardAmount;
    private String rewardName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.activity_reward_video);
        screenOrientation = Configuration.ORIENTATION_PORTRAIT;
        // Extras must be read before requestRewardAd, because the scene copies userID into its
        // callback data.
        getExtraInfo();
        requestRewardAd();
    }

    @Override
    protected void onDestroy() {
        // Removes the pending preload runnable so it does not fire after the activity is gone.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void getExtraInfo() {
        Intent intent = getIntent();
        // With no intent the fields keep their defaults: userID and rewardName null, and
        // rewardAmount 0 rather than the extra's default of 1.
        if (intent == null) {
            return;
        }
        userID = intent.getStringExtra("userID");
        // Falls back to 1 when the intent has no "rewardAmount" extra.
        rewardAmount = intent.getIntExtra("rewardAmount", 1);
        rewardName = intent.getStringExtra("rewardName");
    }

    public void requestRewardAd() {
        // Cleared first, so a failed or empty load that reaches showRewardVideoAd finds no ad and
        // reports onVideoError.
        mRewardVideoAd = null;
        KsScene.Builder builder = new KsScene.Builder(Long.parseLong("6102000003"))
                .screenOrientation(screenOrientation);
        Map<String, String> thirdUserId = new HashMap<>();
        // If the intent had no userID this puts a null value, which HashMap accepts.
        thirdUserId.put("thirdUserId", userID);
        thirdUserId.put("extraData", "testExtraData");
        builder.rewardCallbackExtraData(thirdUserId);
        KsScene scene = builder
                .build();
        KsAdSDK.getLoadManager().loadRewardVideoAd(scene, new KsLoadManager.RewardVideoAdListener() {
            @Override
            public void onError(int code, String msg) {
                // The ad field stays null here; the page gets onVideoError and the activity
                // finishes without showing anything.
                Log.d(TAG, "激励视频广告请求失败"+ code + msg);
                JsonObject jo = new JsonObject();
                jo.addProperty("event", "onVideoError");
                MainActivity.jsEvent(AdCode.RewardVideoAd, jo.toString());
                finish();
            }

            @Override
            public void onRequestResult(int adNumber) {
                Log.d(TAG, "激励视频广告请求结果返回 " + adNumber);
            }

            @Override
            public void onRewardVideoAdLoad(List<KsRewardVideoAd> rewardVideoAdList) {
                // With a null or empty list no ad is held: the page hears onVideoError and the
                // activity finishes.
                if (rewardVideoAdList != null && rewardVideoAdList.size() > 0) {
                    mRewardVideoAd = rewardVideoAdList.get(0);
                    Log.d(TAG, "激励视频广告请求成功");
                    // True unless showLandscape ran before the load finished.
                    if (mIsShowPortrait) {
                        realShowPortrait();
                    } else {
                        realShowLandscape();
                    }
                } else {
                    showRewardVideoAd(null);
                }
            }
        });
    }

    public void showPortrait() {
        mIsShowPortrait = true;
        Toast.makeText(this, "竖屏展示设置成功", Toast.LENGTH_SHORT).show();
    }

    public void realShowPortrait() {
        // Passes no play config, unlike realShowLandscape, then starts the preload timer.
        showRewardVideoAd(null);
        // 10秒后若尚无已加载的广告，则预加载下一个激励视频
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Only loads again when RewardVideoLoadManager.state is 0. The timer goes when
                // this activity is destroyed.
                if(RewardVideoLoadManager.state == 0){
                    // The manager gets this activity's user id before loading, so the preload
                    // carries the same user.
                    RewardVideoLoadManager.userID = userID;
                    RewardVideoLoadManager.loadAd("947150427", 1, KSRewardVideoActivity.this);
                }
            }
        }, 10000);
    }

    public void realShowLandscape() {
        // Only the play config turns landscape on; the scene was still requested portrait.
        KsVideoPlayConfig config = new KsVideoPlayConfig.Builder().showLandscape(true).build();
        showRewardVideoAd(config);
    }

    public void showLandscape() {
        mIsShowPortrait = false;
        Toast.makeText(this, "横屏展示设置成功", Toast.LENGTH_SHORT).show();
    }

    /**
     * 横竖屏切换
     */
    public void changeLandscape(View view) {
        // Any other requested orientation, including the unspecified value an activity starts
        // with, switches to landscape.
        if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    private void showRewardVideoAd(KsVideoPlayConfig config) {
        // isAdEnable must also hold, so a loaded ad the SDK reports as unusable takes the error
        // branch and finishes the activity.
        if (mRewardVideoAd != null && mRewardVideoAd.isAdEnable()) {
            mRewardVideoAd.setRewardAdInteractionListener(new KsRewardVideoAd.RewardAdInteractionListener() {

                @Override
                public void onAdClicked() {
                    Log.d(TAG, "激励视频广告点击");
                }

                @Override
                public void onPageDismiss() {
                    Log.d(TAG, "激励视频广告关闭");
                    JsonObject jo = new JsonObject();
                    jo.addProperty("event", "onAdClose");
                    MainActivity.jsEvent(AdCode.RewardVideoAd, jo.toString());
                    // onAdClose is sent before finish; on the show path this is the only callback
                    // that closes the activity.
                    finish();
                }

                @Override
                public void onVideoPlayError(int code, int extra) {
                    Log.d(TAG, "激励视频广告播放出错");
                    JsonObject jo = new JsonObject();
                    jo.addProperty("event", "onVideoError");
                    // A play error sends onVideoError but leaves the activity open until the ad
                    // page is dismissed.
                    MainActivity.jsEvent(AdCode.RewardVideoAd, jo.toString());
                }

                @Override
                public void onVideoPlayEnd() {
                    Log.d(TAG, "激励视频广告播放完成");
                    JsonObject jo = new JsonObject();
                    jo.addProperty("event", "onVideoComplete");
                    MainActivity.jsEvent(AdCode.RewardVideoAd, jo.toString());
                }

                @Override
                public void onVideoPlayStart() {
                    Log.d(TAG, "激励视频广告播放开始");
                }

                @Override
                public void onRewardVerify() {
                    Log.d(TAG, "激励视频广告获取激励");
                    JsonObject jo = new JsonObject();
                    jo.addProperty("event", "onRewardVerify");
                    // Reward verification is reported as its own event, separate from
                    // onVideoComplete.
                    MainActivity.jsEvent(AdCode.RewardVideoAd, jo.toString());
                }
            });
            mRewardVideoAd.showRewardVideoAd(this, config);
        } else {
            JsonObject jo = new JsonObject();
            jo.addProperty("event", "onVideoError");
            MainActivity.jsEvent(AdCode.RewardVideoAd, jo.toString());
            // finish only schedules the close, so the log line below still runs.
            finish();
            Log.d(TAG, "暂无可用激励视频广告，请等待缓存加载或者重新刷新");
        }
    }
}

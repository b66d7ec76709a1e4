/*
 * Hosts a WebView page that drives ads: the page calls the "ad" bridge to open an interstitial or
 * a reward video activity, and ad code elsewhere pushes events back through the static jsEvent.
 * jsEvent reaches the WebView from code that holds no activity through a static reference to the
 * newest created activity. onCreate sets that reference, and onDestroy clears it only while it
 * still points at the dying instance.
 */
package com.nornenix.coolcarman;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.nornenix.coolcarman.adapter.kuaishou.interstitial.KSInterstitialAdAdapter;
import com.nornenix.coolcarman.adapter.kuaishou.reward.KSRewardVideoActivity;

import org.json.JSONObject;

/**
 * Shows the page from assets in a WebView. The page asks for ads through the "ad" JavaScript
 * interface and receives their events through jsEvent.
 */
public class MainActivity extends Activity {

    /**
     * The newest created instance, or null after it is destroyed; jsEvent reads it from whatever
     * thread calls it.
     */
    private static MainActivity current;
    private WebView webView;

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // Registered before loadUrl so the page's scripts find window.ad from their first run.
        webView.addJavascriptInterface(new AdBridge(), "ad");
        webView.loadUrl("file:///android_asset/index.html");
        setContentView(webView);
        // Set after the WebView exists, so jsEvent finds a webView through it.
        current = this;
    }

    @Override
    protected void onDestroy() {
        // A newer instance may already have replaced current, such as a recreated activity whose
        // onCreate ran first; clearing without this check would cut that one off.
        if (current == this) {
            current = null;
        }
        super.onDestroy();
    }

    /**
     * Hands an ad event to the page's onAdEvent(adCode, data), on the UI thread of the live
     * activity; without one the event is dropped.
     */
    public static void jsEvent(final String adCode, final String json) {
        // Read once into a local so a concurrent onDestroy nulling current cannot act between the
        // null check and the use.
        final MainActivity activity = current;
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // adCode is quoted as a JS string literal, but json goes in as written and must
                // already be a JSON value: adCode RewardVideoAd with json {"a":1} gives
                // onAdEvent("RewardVideoAd",{"a":1}).
                activity.webView.evaluateJavascript(
                        "onAdEvent(" + JSONObject.quote(adCode) + "," + json + ")", null);
            }
        });
    }

    private class AdBridge {
        @JavascriptInterface
        public void showInterstitialAd() {
            // This is why the interstitial is built after a hop to the UI thread, with this
            // activity as its host.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new KSInterstitialAdAdapter().requestInterstitialAd(MainActivity.this);
                }
            });
        }

        @JavascriptInterface
        public void showRewardVideoAd(String userID, int rewardAmount, String rewardName) {
            // The page's three arguments go to KSRewardVideoActivity as extras under these keys.
            Intent intent = new Intent(MainActivity.this, KSRewardVideoActivity.class);
            intent.putExtra("userID", userID);
            intent.putExtra("rewardAmount", rewardAmount);
            intent.putExtra("rewardName", rewardName);
            startActivity(intent);
        }
    }
}

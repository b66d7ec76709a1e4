package com.tencent.klevin.utils;

import android.content.Context;
import android.graphics.Rect;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewParent;

/**
 * Measures how much of a view is really on screen.
 */
public class ViewVisibilityUtils {
    // minAlphaPercent: least alpha (0-100, parents' alpha included); minAreaShare: least share of the view's area on screen; screenOn: the screen must be on too.
    public static boolean isVisible(Context context, View view, int minAlphaPercent, double minAreaShare, boolean screenOn) {
        if (view == null || !view.isAttachedToWindow() || !view.isShown()) {
            return false;
        }
        float alpha = view.getAlpha();
        // Multiplies in each ancestor's alpha: a view at 0.5 under a parent at 0.5 gives 0.25, so
        // 25 percent.
        for (ViewParent parent = view.getParent(); parent instanceof View; parent = parent.getParent()) {
            alpha *= ((View) parent).getAlpha();
        }
        if (alpha * 100 < minAlphaPercent) {
            return false;
        }
        // Checked only when asked; isInteractive is false while the screen is off.
        if (screenOn && !((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isInteractive()) {
            return false;
        }
        Rect rect = new Rect();
        // long, so that width times height cannot overflow int.
        long area = (long) view.getWidth() * view.getHeight();
        // Example: a 1000x500 view with 250000 pixels on screen passes a minAreaShare of 0.5. A
        // fully clipped view gives false.
        return area > 0 && view.getGlobalVisibleRect(rect) && (double) rect.width() * rect.height() >= minAreaShare * area;
    }
}

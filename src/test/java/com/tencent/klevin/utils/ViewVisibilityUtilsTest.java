package com.tencent.klevin.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewVisibilityUtilsTest {
    @Test
    public void measuresShareOnScreenAlphaAttachmentAndScreen() {
        Context context = RuntimeEnvironment.getApplication();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout frame = new FrameLayout(activity);
        View view = new View(activity);
        frame.addView(view, new FrameLayout.LayoutParams(100, 200));
        assertFalse(ViewVisibilityUtils.isVisible(context, view, 50, 0.001, true));
        activity.setContentView(frame, new ViewGroup.LayoutParams(100, 100));
        shadowOf(Looper.getMainLooper()).idle();
        // Half of the view lies outside its parent.
        assertTrue(ViewVisibilityUtils.isVisible(context, view, 50, 0.001, true));
        assertTrue(ViewVisibilityUtils.isVisible(context, view, 50, 0.5, true));
        assertFalse(ViewVisibilityUtils.isVisible(context, view, 50, 0.9, true));
        frame.setAlpha(0.4f);
        assertFalse(ViewVisibilityUtils.isVisible(context, view, 50, 0.001, true));
        assertTrue(ViewVisibilityUtils.isVisible(context, view, 40, 0.001, true));
        frame.setAlpha(1f);
        shadowOf(context.getSystemService(PowerManager.class)).setIsInteractive(false);
        assertFalse(ViewVisibilityUtils.isVisible(context, view, 50, 0.001, true));
        assertTrue(ViewVisibilityUtils.isVisible(context, view, 50, 0.001, false));
    }
}

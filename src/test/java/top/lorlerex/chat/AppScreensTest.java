/*
 * Robolectric checks of the app's screens: the activity held by a new UniHost must be a
 * MainActivity with one view in its content frame, and both WeChat callback activities must start
 * from an explicit intent with an attached window.
 */
package top.lorlerex.chat;

import android.app.Activity;
import android.content.Intent;
import android.widget.FrameLayout;

import com.example.reply.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import top.lorlerex.chat.example.UniHost;
import top.lorlerex.chat.wxapi.WXEntryActivity;
import top.lorlerex.chat.wxapi.WXPayEntryActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppScreensTest {
    @Test
    public void launcherOpensMainActivityWithItsView() throws Exception {
        Activity main = new UniHost().activity;
        assertTrue(main instanceof MainActivity);
        assertTrue(main.findViewById(android.R.id.content) instanceof FrameLayout);
        // Exactly one child means a single root view was placed in the content frame.
        assertEquals(1, ((FrameLayout) main.findViewById(android.R.id.content)).getChildCount());
    }

    @Test
    public void weChatCallbackScreensOpenFromAnIntent() {
        for (Class<? extends Activity> screen : java.util.List.of(WXEntryActivity.class, WXPayEntryActivity.class)) {
            Intent intent = new Intent().setClassName("top.lorlerex.chat", screen.getName());
            // setup() drives the activity through create, start and resume, after which its decor
            // view must be attached.
            assertTrue(Robolectric.buildActivity(screen, intent).setup().get().getWindow().getDecorView().isAttachedToWindow());
        }
    }
}

/*
 * Robolectric checks of startup and web screens that use no backend. The welcome screen leads to
 * login when nothing is saved. WebActivity loads a given page through UrlWebViewClient, and
 * WebFragment loads it with its exit button visible.
 */
package com.meltavan.ahjbt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;

import com.meltavan.ahjbt.activity.LoginActivity;
import com.meltavan.ahjbt.activity.WebActivity;
import com.meltavan.ahjbt.activity.WelcomeActivity;
import com.meltavan.ahjbt.base.UrlWebViewClient;
import com.meltavan.ahjbt.base.WebFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Only the shadow WebView records this address, and the assertions compare against it.
     */
    private static final String PAGE = "http://portal.example/wx/tp/auth.json?userId=1";

    @Test
    public void welcomeWithNothingSavedGoesToLogin() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // Advances the clock by one second so delayed main-thread work, such as a timed move to
        // the next screen, runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // Setting up the login screen from that intent checks that it starts with no saved state.
        Robolectric.buildActivity(LoginActivity.class, next).setup();
    }

    @Test
    public void webScreensLoadTheirPageThroughTheInterceptingClient() {
        // Intercept is set to true; the assertions check both the loaded page and the installed
        // client.
        Intent intent = new Intent().putExtra(WebActivity.EXTRA_NAME_URL, PAGE).putExtra(WebActivity.EXTRA_NAME_INTERCEPT, true);
        WebView web = Robolectric.buildActivity(WebActivity.class, intent).setup().get().findViewById(R.id.wv_content);
        assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
        assertTrue(shadowOf(web).getWebViewClient() instanceof UrlWebViewClient);

        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // The boolean arguments after the URL are read by WebFragment; with these values the exit
        // button is shown, as the last assertion checks.
        host.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, WebFragment.newInstance(PAGE, false, true, true)).commitNow();
        assertEquals(PAGE, shadowOf((WebView) host.findViewById(R.id.wv_content)).getLastLoadedUrl());
        assertEquals(View.VISIBLE, host.findViewById(R.id.btn_exit).getVisibility());
    }
}

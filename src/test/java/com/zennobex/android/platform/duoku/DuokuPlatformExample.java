package com.zennobex.android.platform.duoku;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.duoku.platform.DkPlatform;
import com.zennobex.android.jgxcore.JNIApp;
import com.zennobex.android.payserver.PayServer;

import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// Starts the library as a game does: mvn -B test -Dtest=DuokuPlatformExample
// The native engine's stand-in prints each result that update() hands on.
@RunWith(RobolectricTestRunner.class)
public class DuokuPlatformExample {

    @Test
    public void run() throws Exception {
        PayServer server = new PayServer();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Properties settings = new Properties();
        settings.setProperty("DuokuPurchase.AppId", "10001");
        settings.setProperty("DuokuPurchase.AppKey", "example-key");
        settings.setProperty("DuokuPurchase.AppSecret", "example-secret");
        settings.setProperty("DuokuPurchase.PayURL", server.getUrl());
        DuokuPlatform platform = new DuokuPlatform(activity, new JNIApp(settings));
        DkPlatform.getInstance().setAccount("player1", "Player One"); // the account the user signs in with

        platform.login();
        frames(platform);
        platform.startPurchase();
        platform.payPurchase("gem10", "6", "10 gems", "a pack of 10 gems", platform.getUserId(), "example",
                "http://game.example/pay/callback", "level5");
        frames(platform);
        platform.enter(); // the user logs out in the account centre
        frames(platform);
        platform.free();
        server.stop();
    }

    // the engine's frame loop for two seconds: the main looper runs, then update() hands the results on
    private static void frames(DuokuPlatform platform) throws InterruptedException {
        for (int i = 0; i < 120; ++i) {
            shadowOf(Looper.getMainLooper()).idle();
            platform.update();
            Thread.sleep(16);
        }
    }
}

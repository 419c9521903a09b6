package com.brivonex;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.brivonex.config.LLWConfig;
import com.brivonex.identity.ThirdSDK;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockWebServer;

/** What the tests share: a fresh ThirdSDK, a local game center, and waiting for its answers. */
public class AppTestSupport {

    /** The SDK is a singleton; each test starts from a new, unverified one. */
    public static void resetThirdSDK() throws Exception {
        Field instance = ThirdSDK.class.getDeclaredField("_instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    public static MockWebServer startGameCenter() throws Exception {
        MockWebServer server = new MockWebServer();
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        LLWConfig.GAMECENTER = "http://127.0.0.1:" + server.getPort();
        return server;
    }

    /** Runs the main looper until done holds, for answers that arrive from OkHttp's threads. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}

package com.brivonex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.brivonex.base.SDKMgr;
import com.brivonex.config.LLWConfig;
import com.brivonex.identity.ThirdSDK;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockWebServer;

/** What the tests share: fresh singletons, a local game center, answers from the system and the game center. */
public class AppTestSupport {

    /** ThirdSDK and SDKMgr are singletons; each test starts from new ones (an unverified player). */
    public static void resetSingletons() throws Exception {
        for (Class<?> type : new Class<?>[]{ThirdSDK.class, SDKMgr.class}) {
            Field instance = type.getDeclaredField("_instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    public static MockWebServer startGameCenter() throws Exception {
        MockWebServer server = new MockWebServer();
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        LLWConfig.GAMECENTER = "http://127.0.0.1:" + server.getPort();
        return server;
    }

    /** Answers a permission request as the system's dialog does, every permission with result. */
    public static void answerPermissionRequest(Activity activity, Intent request, int result) {
        String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        Arrays.fill(results, result);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until done holds, for answers that arrive from OkHttp's threads. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}

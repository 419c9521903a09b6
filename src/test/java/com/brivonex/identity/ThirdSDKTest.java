/*
 * Robolectric tests of ThirdSDK's guest identity check. They cover the dialog that init shows, the
 * checks made before anything reaches the game center, the game center's verdict and the stored
 * success, and the daily play clock saved in the onlineinfo preferences. Each test starts from
 * fresh singletons and drives GameActivity through its lifecycle so that ThirdSDK sees onResume
 * and onPause. The tests move the main looper's clock with tick and read the counted seconds back
 * through savedDuration.
 */
package com.brivonex.identity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.brivonex.AppTestSupport;
import com.brivonex.config.LLWConfig;
import com.brivonex.stubs.GameActivity;
import com.brivonex.topon.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class ThirdSDKTest {
    private static final long DAY = 24 * 3600 * 1000L;
    private final Application app = RuntimeEnvironment.getApplication();
    private final String clock = LLWConfig.CLOCK;
    private ActivityController<GameActivity> game;

    @Before
    public void setUp() throws Exception {
        // Without this, a shown dialog or a verified state left in ThirdSDK by an earlier test
        // would carry into this one.
        AppTestSupport.resetSingletons();
    }

    @After
    public void tearDown() {
        // clock was read when this test instance was built, before any test lowered the limit, so
        // this restores the configured value.
        LLWConfig.CLOCK = clock;
    }

    /** The game's screen, which hands its onResume / onPause to ThirdSDK. */
    private GameActivity startGame() {
        game = Robolectric.buildActivity(GameActivity.class).setup();
        return game.get();
    }

    private Dialog guestLogin() {
        ThirdSDK.getInstance().init(game.get());
        // Runs what init posted to the main looper, so the dialog is already shown when it is read
        // back.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    private void tick(int seconds) {
        // The paused looper advances its fake clock and runs every task that falls due within the
        // span. For example, tick(4) followed by a pause saves 4.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private void saveOnline(int duration, long time) throws Exception {
        // Writes the record that ThirdSDK reads: a duration in seconds and the epoch-millis time
        // it belongs to. commit makes it visible before the activity starts.
        app.getSharedPreferences("onlineinfo", Context.MODE_PRIVATE).edit().putString("onlinetime",
                new JSONObject().put("duration", duration).put("time", time).toString()).commit();
    }

    private int savedDuration() throws Exception {
        return new JSONObject(app.getSharedPreferences("onlineinfo", Context.MODE_PRIVATE).getString("onlinetime", null)).getInt("duration");
    }

    private static void fill(Dialog dialog, String name, String id) {
        ((EditText) dialog.findViewById(R.id.etname)).setText(name);
        ((EditText) dialog.findViewById(R.id.etid)).setText(id);
    }

    private static void sure(Dialog dialog) {
        dialog.findViewById(R.id.sure).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void guestLoginShowsIdentityDialogWithCloseIcon() {
        startGame();
        Dialog dialog = guestLogin();
        assertTrue(dialog.isShowing());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.close).getVisibility());
    }

    @Test
    public void closeIconHiddenOnceTodaysSecondsReachTheLimit() throws Exception {
        // 3600 seconds already played today equals the CLOCK limit of 3600, so the close icon must
        // be hidden from the start.
        saveOnline(3600, System.currentTimeMillis());
        startGame();
        assertEquals(View.GONE, guestLogin().findViewById(R.id.close).getVisibility());
    }

    @Test
    public void sureNeedsTheBoxAndBothFields() throws Exception {
        MockWebServer gameCenter = AppTestSupport.startGameCenter();
        startGame();
        Dialog dialog = guestLogin();
        sure(dialog);
        assertEquals("请先同意认证服务协议", ShadowToast.getTextOfLatestToast());
        ((CheckBox) dialog.findViewById(R.id.cbagree)).setChecked(true);
        fill(dialog, "张三", "");
        sure(dialog);
        assertEquals("请填写有效的身份信息", ShadowToast.getTextOfLatestToast());
        // Neither rejected attempt may reach the network.
        assertEquals(0, gameCenter.getRequestCount());
        gameCenter.shutdown();
    }

    @Test
    public void gameCenterDecidesTheCheckAndSuccessIsFinal() throws Exception {
        MockWebServer gameCenter = AppTestSupport.startGameCenter();
        startGame();
        Dialog dialog = guestLogin();
        ((CheckBox) dialog.findViewById(R.id.cbagree)).setChecked(true);

        // The verdict is nested: data.body is itself a JSON string, and here errcode 1 fails while
        // 0 succeeds.
        gameCenter.enqueue(new MockResponse().setBody("{\"data\":{\"body\":\"{\\\"errcode\\\":1}\"}}"));
        fill(dialog, "张三", "11010519491231002X");
        sure(dialog);
        // The name is percent-encoded as UTF-8, while the digits and X pass unchanged. platId and
        // ai repeat the idNum value.
        assertEquals("/game/idcard?gameId=1001&channelId=1&version=1.0&platType=1&platId=11010519491231002X"
                        + "&name=%E5%BC%A0%E4%B8%89&idNum=11010519491231002X&ai=11010519491231002X",
                gameCenter.takeRequest(5, TimeUnit.SECONDS).getPath());
        // The reply is handled off the main thread, so the test keeps draining the looper until
        // the posted toast appears.
        AppTestSupport.waitFor(() -> "认证失败".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("认证失败", ShadowToast.getTextOfLatestToast());
        // A failed check clears the id field but keeps the dialog open for another try.
        assertEquals("", ((EditText) dialog.findViewById(R.id.etid)).getText().toString());
        assertTrue(dialog.isShowing());

        gameCenter.enqueue(new MockResponse().setBody("{\"data\":{\"body\":\"{\\\"errcode\\\":0}\"}}"));
        fill(dialog, "张三", "11010519491231002X");
        sure(dialog);
        AppTestSupport.waitFor(() -> "认证成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("success", app.getSharedPreferences("checkInfo", Context.MODE_PRIVATE).getString("check", ""));
        assertFalse(dialog.isShowing());

        AppTestSupport.resetSingletons();
        // A new ThirdSDK finds the stored success and shows no new dialog, so the latest dialog is
        // still the old one.
        assertSame(dialog, guestLogin());
        gameCenter.shutdown();
    }

    /** The activity that a dialog is shown on. */
    private static Context owner(Dialog dialog) {
        Context context = dialog.getContext();
        // A dialog's context can be wrapped, for example in a theme wrapper, so it is unwrapped
        // layer by layer until the Activity is reached.
        while (!(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context;
    }

    @Test
    public void successAfterCloseStillVerifiesAndEndsTheCount() throws Exception {
        MockWebServer gameCenter = AppTestSupport.startGameCenter();
        startGame();
        Dialog dialog = guestLogin();
        ((CheckBox) dialog.findViewById(R.id.cbagree)).setChecked(true);
        fill(dialog, "张三", "11010519491231002X");
        sure(dialog);
        dialog.findViewById(R.id.close).performClick();

        // MockWebServer holds the request sent before close until this answer is queued, so the
        // success arrives after the dialog was closed.
        gameCenter.enqueue(new MockResponse().setBody("{\"data\":{\"body\":\"{\\\"errcode\\\":0}\"}}"));
        AppTestSupport.waitFor(() -> "认证成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("success", app.getSharedPreferences("checkInfo", Context.MODE_PRIVATE).getString("check", ""));
        tick(10);
        game.pause();
        // After a success, the ten ticked seconds are not counted and the pause saves zero.
        assertEquals(0, savedDuration());
        gameCenter.shutdown();
    }

    @Test
    public void theCountEndsWithItsActivityAndGoesOnInTheNext() throws Exception {
        // A 5-second limit keeps the wait short.
        LLWConfig.CLOCK = "{\"time\":5}";
        Activity first = startGame();
        Dialog dialog = guestLogin();
        dialog.findViewById(R.id.close).performClick();
        first.finish();
        tick(5);
        // The first activity is finished, so reaching the limit opens no new dialog on it.
        assertSame(dialog, ShadowDialog.getLatestDialog());

        Activity next = startGame();
        tick(5);
        // The dialog shown when the count reaches the limit belongs to the new activity.
        assertSame(next, owner(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void closeStartsCountingAndTheLimitReopensTheDialog() throws Exception {
        LLWConfig.CLOCK = "{\"time\":5}";
        startGame();
        Dialog dialog = guestLogin();
        dialog.findViewById(R.id.close).performClick();
        assertFalse(dialog.isShowing());

        tick(4);
        game.pause();
        // Four of five seconds: pause saves 4 and no new dialog has opened yet.
        assertEquals(4, savedDuration());
        assertSame(dialog, ShadowDialog.getLatestDialog());

        // One more second reaches the limit of 5, which opens a new dialog without a close icon.
        tick(1);
        Dialog reopened = ShadowDialog.getLatestDialog();
        assertNotSame(dialog, reopened);
        assertTrue(reopened.isShowing());
        assertEquals(View.GONE, reopened.findViewById(R.id.close).getVisibility());
    }

    @Test
    public void resumeRestoresTodaysSecondsAndAnotherDayCountsZero() throws Exception {
        ThirdSDK sdk = ThirdSDK.getInstance();
        // Set directly so that the resumed activity counts seconds without a dialog being shown
        // first.
        sdk.isStart = true;
        saveOnline(10, System.currentTimeMillis());
        startGame();
        tick(3);
        game.pause();
        // 10 seconds saved today plus 3 ticked gives 13.
        assertEquals(13, savedDuration());

        saveOnline(10, System.currentTimeMillis() - 2 * DAY);
        sdk.onResume(game.get());
        sdk.onPause(game.get());
        // A record from two days ago is not today's, so resume starts from 0 and the immediate
        // pause saves 0.
        assertEquals(0, savedDuration());

        assertTrue(sdk.isToday(System.currentTimeMillis()));
        assertFalse(sdk.isToday(System.currentTimeMillis() - DAY));
        // A null value falls in no period.
        assertFalse(sdk.isThisTime(null, "yyyy-MM-dd"));
    }
}

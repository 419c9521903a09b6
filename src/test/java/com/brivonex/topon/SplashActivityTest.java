/*
 * Robolectric tests of the launch screen. They cover the agreement dialog shown on first launch,
 * the permission request that agreeing starts, what follows a grant or a denial, and how the
 * splash ad leads to the main activity. Each test resets the singletons. launch starts
 * SplashActivity with the launcher intent and drains the looper, while launchAgreed stores the
 * agreement first so that the activity skips the dialog.
 */
package com.brivonex.topon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.brivonex.AppTestSupport;
import com.anythink.splashad.api.ATSplashAd;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    private static final String[] PHONE_STATE = {Manifest.permission.READ_PHONE_STATE};
    private final Application app = RuntimeEnvironment.getApplication();
    private final String splashId = IDDefine.SplashID;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetSingletons();
    }

    @After
    public void tearDown() {
        // splashId was read when this test instance was built, before noAdOpensMainActivity
        // emptied it.
        IDDefine.SplashID = splashId;
    }

    private SplashActivity launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        // Runs what the activity posted during setup, so its dialogs are shown before a test reads
        // them.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private SplashActivity launchAgreed() {
        // This is the same key and value that OK stores, as
        // okNeedsTheBoxThenStoresAgreementAndRequestsPermission checks.
        app.getSharedPreferences("userAgreementResult", Context.MODE_PRIVATE).edit()
                .putBoolean("userAgreementResult", true).commit();
        return launch();
    }

    /** First launch, box checked, OK, and the system's answer to the permission request. */
    private SplashActivity agreeAndAnswer(int result) {
        SplashActivity activity = launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((CheckBox) dialog.findViewById(R.id.cb_check)).setChecked(true);
        click(dialog, R.id.ok_btn);
        // OK starts the system's permission request for a result, and its intent is answered as
        // the system would answer it.
        AppTestSupport.answerPermissionRequest(activity, shadowOf(activity).getNextStartedActivityForResult().intent, result);
        return activity;
    }

    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static void assertMainActivityStarted(SplashActivity activity) {
        // The main activity is opened by an implicit intent whose action is the package name, and
        // the splash screen finishes itself.
        assertEquals("com.brivonex.topon", shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void firstLaunchShowsAgreementDialogAndCancelTogglesWarning() {
        launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("不同意", text(dialog, R.id.cancel_btn));
        assertEquals(View.GONE, dialog.findViewById(R.id.tv_toast).getVisibility());

        // Cancel toggles: the first click shows the warning and relabels the button, the second
        // hides it and restores the label, and neither closes the dialog.
        click(dialog, R.id.cancel_btn);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.tv_toast).getVisibility());
        assertEquals("再想想", text(dialog, R.id.cancel_btn));
        click(dialog, R.id.cancel_btn);
        assertEquals(View.GONE, dialog.findViewById(R.id.tv_toast).getVisibility());
        assertEquals("不同意", text(dialog, R.id.cancel_btn));
        assertTrue(dialog.isShowing());
    }

    @Test
    public void linksAndCheckboxOpenTheAgreementTexts() {
        launch();
        Dialog agreement = ShadowDialog.getLatestDialog();
        click(agreement, R.id.tv_xy);
        // Each link opens a text dialog whose title is repeated as the first line of its content.
        Dialog shown = ShadowDialog.getLatestDialog();
        assertEquals("用户服务协议", text(shown, R.id.user_intimity_title));
        assertTrue(text(shown, R.id.user_intimity_content).startsWith("用户服务协议\r\n"));

        click(agreement, R.id.tv_ys);
        shown = ShadowDialog.getLatestDialog();
        assertEquals("用户隐私条款", text(shown, R.id.user_intimity_title));
        assertTrue(text(shown, R.id.user_intimity_content).startsWith("用户隐私条款\r\n"));

        click(agreement, R.id.tv_xy);
        // Clicking the box opens the same text as tv_ys, so the latest title changes from the
        // tv_xy text back to it.
        click(agreement, R.id.cb_check);
        assertEquals("用户隐私条款", text(ShadowDialog.getLatestDialog(), R.id.user_intimity_title));
    }

    @Test
    public void okNeedsTheBoxThenStoresAgreementAndRequestsPermission() {
        SplashActivity activity = launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Without the box, OK only shows a toast: nothing is stored and no permission is
        // requested.
        click(dialog, R.id.ok_btn);
        assertEquals("请先同意用户协议和隐私条款", ShadowToast.getTextOfLatestToast());
        assertFalse(app.getSharedPreferences("userAgreementResult", Context.MODE_PRIVATE).contains("userAgreementResult"));
        assertNull(shadowOf(activity).getLastRequestedPermission());

        ((CheckBox) dialog.findViewById(R.id.cb_check)).setChecked(true);
        click(dialog, R.id.ok_btn);
        assertTrue(app.getSharedPreferences("userAgreementResult", Context.MODE_PRIVATE).getBoolean("userAgreementResult", false));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Only READ_PHONE_STATE is requested, under the activity's own request code.
        assertEquals(SplashActivity.PERMISSIONREQUESTCODE, request.requestCode);
        assertEquals(PHONE_STATE[0], request.requestedPermissions[0]);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void grantedPermissionLoadsAdAndLogsInGuestOnce() {
        // Clearing first means the count below covers this test's log lines only.
        ShadowLog.clear();
        SplashActivity activity = agreeAndAnswer(PackageManager.PERMISSION_GRANTED);
        // The granted answer is remembered under request/permission.
        assertTrue(app.getSharedPreferences("request", Context.MODE_PRIVATE).getBoolean("permission", false));
        FrameLayout container = activity.findViewById(R.id.splash_ad_container);
        assertEquals("广告", ((TextView) container.getChildAt(0)).getText().toString());
        // After the grant, the newest dialog is an androidx AlertDialog rather than the agreement
        // dialog.
        assertTrue(ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);

        // Already held: the request is skipped, and the market SDK is still initialised once.
        shadowOf(app).grantPermissions(PHONE_STATE);
        activity.doRequestPermission(activity);
        assertEquals(1, ShadowLog.getLogsForTag("devuser").stream()
                .filter(log -> log.msg.startsWith("initMarketSDK")).count());
    }

    @Test
    public void deniedPermissionOffersSettingsThenAsksAgainOrGoesOn() {
        SplashActivity activity = agreeAndAnswer(PackageManager.PERMISSION_DENIED);
        AlertDialog denied = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(denied).getMessage().toString().contains("获取相关权限失败"));

        // Positive opens this app's details settings, and coming back from them, even cancelled,
        // starts the permission request again.
        denied.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.brivonex.topon", settings.getDataString());
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        // Negative gives up: a toast, then the main activity opens and the splash screen finishes.
        denied.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("权限获取失败", ShadowToast.getTextOfLatestToast());
        assertMainActivityStarted(activity);
    }

    @Test
    public void adShownAndClickedIsReportedThenOpensMainActivity() throws Exception {
        MockWebServer gameCenter = AppTestSupport.startGameCenter();
        SplashActivity activity = launchAgreed();
        // No agreement dialog: the only dialog is the guest's identity check.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        FrameLayout container = activity.findViewById(R.id.splash_ad_container);
        // The show report is sent from OkHttp's threads, so takeRequest waits up to five seconds.
        // The adsourceId matches IDDefine.ADSOURCEID.
        RecordedRequest show = gameCenter.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("/game/adreport?gameId=1001&channelId=1&version=1.0&type=show&networkFirmId=15&adsourceId=100001",
                show.getPath());

        // Clicking the ad empties its container, reports a click and leaves for the main activity.
        container.getChildAt(0).performClick();
        assertEquals(0, container.getChildCount());
        assertTrue(gameCenter.takeRequest(5, TimeUnit.SECONDS).getPath().contains("type=click"));
        assertMainActivityStarted(activity);
        gameCenter.shutdown();
    }

    @Test
    public void adDismissedAfterItsTimeOpensMainActivity() {
        SplashActivity activity = launchAgreed();
        // Advancing by the ad's show time lets the ad dismiss itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ATSplashAd.SHOW_MILLIS));
        assertEquals(0, ((FrameLayout) activity.findViewById(R.id.splash_ad_container)).getChildCount());
        assertMainActivityStarted(activity);
    }

    @Test
    public void noAdOpensMainActivity() {
        // With an empty placement id no ad is shown, and launch goes straight on to the main
        // activity.
        IDDefine.SplashID = "";
        assertMainActivityStarted(launchAgreed());
    }

    @Test
    public void backIsIgnored() {
        SplashActivity activity = launch();
        // Back on the splash screen neither finishes it nor closes the agreement dialog.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}

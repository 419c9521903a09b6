/*
 * Runs the launch screen. On first start, a non-cancelable agreement dialog must be accepted; then
 * the phone-state permission is requested, and only after that is a splash ad loaded into the
 * container. Two preference files carry the progress between launches: "userAgreementResult"
 * records acceptance, and "request" records that loadAd has run. loadAd also starts the market SDK
 * and, when LLWConfig.GuestLogin is set, the identity dialog through ThirdSDK. When the ad is
 * dismissed or fails, goToMainActivity either launches the activity whose intent action is the
 * package name and finishes, or asks for the permission again.
 */
package com.brivonex.topon;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.ATMediationRequestInfo;
import com.anythink.core.api.AdError;
import com.anythink.network.toutiao.TTATInitManager;
import com.anythink.network.toutiao.TTATRequestInfo;
import com.anythink.splashad.api.ATSplashAd;
import com.anythink.splashad.api.ATSplashAdListener;
import com.anythink.splashad.api.IATSplashEyeAd;
import com.brivonex.base.SDKMgr;
import com.brivonex.commonlib.LLWApi;
import com.brivonex.config.LLWConfig;
import com.brivonex.utils.AppUtils;
import com.brivonex.utils.ToastUtils;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public class SplashActivity extends Activity implements ATSplashAdListener {
    /**
     * Selects which raw text readxy loads: true for the user agreement, false for the privacy
     * terms.
     */
    private boolean isUser=true;
    /**
     * A static reference to the latest instance, cleared when it is destroyed. onAdLoaded shows
     * the ad through it.
     */
    public static Activity mActivity;
    FrameLayout container;
    LLWApi.LLWCallback mCallback;
    private ATSplashAd splashAd;
    private static String TAG = "devuser";
    TextView user_intimity, user_title,tv_ys, tv_xy,tv_toast;
    Button ok,cancel;
    CheckBox checkBox;
    public static final int REQUESTCODE = 2;
    public static final int PERMISSIONREQUESTCODE = 100;
    /**
     * Set true only by loadAd and stored there under "permission" in the "request" preferences.
     */
    boolean isPermission = false;
    ViewGroup.LayoutParams layoutParams;
    /**
     * Tracks the cancel button's two states: 0 hides the warning text, 1 shows it.
     */
    int flag=0;
    /**
     * Request details built in loadAd from IDDefine values and handed to ATSplashAd.
     */
    ATMediationRequestInfo atMediationRequestInfo = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_ad_show);
        mActivity=this;
        container = findViewById(R.id.splash_ad_container);

        SharedPreferences userAgreementResult = getSharedPreferences("userAgreementResult", Context.MODE_PRIVATE);
        boolean isSuccess = userAgreementResult.getBoolean("userAgreementResult", false);
        // Until the agreement is accepted, nothing else runs here; accepting it in the dialog
        // continues with doRequestPermission.
        if (!isSuccess) {

            // onCreate already runs on the main thread, so runOnUiThread executes the dialog code
            // at once rather than posting it.
            runOnUiThread(() -> {
                alertUserAgreement();
            });
        } else {
            loadAd();
        }
    }

    /**
     * The "permission" flag is written only by loadAd, so once an ad has been attempted this
     * always leaves for the next screen. Otherwise it requests the permission again if the
     * agreement was accepted, and does nothing if it was not.
     */
    private void goToMainActivity() {
        SharedPreferences req = getSharedPreferences("request", Context.MODE_PRIVATE);
        boolean permission = req.getBoolean("permission", false);
        SharedPreferences userAgreementResult = getSharedPreferences("userAgreementResult", Context.MODE_PRIVATE);
        boolean userAgreement = userAgreementResult.getBoolean("userAgreementResult", false);
        if (permission) {
            // The next screen is found by an implicit intent whose action is this app's package
            // name. finish removes the splash from the back stack.
            startActivity(new Intent().setAction(getPackageName()));
            finish();
        } else {
            if (userAgreement) {
                doRequestPermission(SplashActivity.this);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the static reference only if it still points here, so a newer instance's value
        // survives an older one's destruction.
        if (mActivity == this) {
            mActivity = null;
        }
        if (splashAd != null) {
            // Lets the ad object release its resources together with this activity.
            splashAd.onDestory();
        }
    }

    /**
     * Below Android 6.0, permissions are granted at install, so the runtime check is skipped.
     * Whenever the permission is held, initMarketSDK and guestLogin run and then loadAd, which
     * calls both of them again.
     */
    public void doRequestPermission(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int hasReadPhonePermission = activity.checkSelfPermission("android.permission.READ_PHONE_STATE");
            if (hasReadPhonePermission != PackageManager.PERMISSION_GRANTED) {
                // The answer arrives in onRequestPermissionsResult with PERMISSIONREQUESTCODE
                // (100).
                activity.requestPermissions(new String[]{"android.permission.READ_PHONE_STATE"}, PERMISSIONREQUESTCODE);
            } else {
                SDKMgr.getInstance().initMarketSDK(this);
                guestLogin();
                loadAd();
            }
        } else {
            SDKMgr.getInstance().initMarketSDK(this);
            guestLogin();
            loadAd();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every result is forwarded to SDKMgr before this activity handles its own request code.
        SDKMgr.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PERMISSIONREQUESTCODE:
                // Only the first entry is checked, since one permission was requested, and
                // granting goes straight to loadAd. An empty result array, as from an interrupted
                // request, falls into the denial branch, whose loop then shows nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "onRequestPermissionsResult: 用户同意授权");
                    loadAd();
                } else {
                    Log.d(TAG, "onRequestPermissionsResult: 用户拒绝授权");
                    for (int index = 0; index < grantResults.length; index++) {
                        // The break ensures at most one dialog per result.
                        if (grantResults[index] == PackageManager.PERMISSION_DENIED) {
                            // 当拒绝了相关权限时，弹出提示框
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            // The dialog cannot be cancelled, so the player must choose between
                            // the app's settings page and carrying on without the permission.
                            builder.setCancelable(false).setMessage("\r\n" + "获取相关权限失败,将导致部分功能无法正常使用，需要到设置页面手动授权").setPositiveButton("去授权", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    Uri uri = Uri.fromParts("package", getApplicationContext().getPackageName(), null);
                                    intent.setData(uri);
                                    // Returning from settings lands in onActivityResult with
                                    // REQUESTCODE (2), which checks the permission again.
                                    startActivityForResult(intent, REQUESTCODE);
                                }
                            }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Toast.makeText(mActivity, "权限获取失败", Toast.LENGTH_SHORT).show();
                                    // Declining still continues to the next screen through the
                                    // same implicit intent that goToMainActivity uses.
                                    Intent intent = new Intent().setAction(getPackageName());
                                    startActivity(intent);
                                    finish();
                                }
                            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {

                                }
                            }).show();
                            break;
                        }

                    }
                }
                break;
        }
    }

    public void loadAd() {
        // Recording the flag first means onAdLoaded will show the ad and goToMainActivity will
        // leave for the next screen, on this launch and later ones. clear wipes any other keys in
        // "request".
        isPermission = true;
        SharedPreferences sp = getSharedPreferences("request", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.clear();
        edit.putBoolean("permission", isPermission);
        edit.commit();
        // The container's layout width and height are passed as local extras so the ad is sized to
        // it. These are layout values, which can be MATCH_PARENT (-1) or WRAP_CONTENT (-2) rather
        // than pixels.
        layoutParams = container.getLayoutParams();
        TTATInitManager.getInstance().setIsOpenDirectDownload(false);
        atMediationRequestInfo = new TTATRequestInfo(IDDefine.APPID, IDDefine.SLOTID, IDDefine.personalized_template);
        atMediationRequestInfo.setAdSourceId(IDDefine.ADSOURCEID);
        AppUtils.getInstance().getOAID();
        SDKMgr.getInstance().initMarketSDK(this);

        this.guestLogin();
        // This activity is the listener, so onAdLoaded, onNoAdError and onAdDismiss below decide
        // what happens next.
        splashAd = new ATSplashAd(this, IDDefine.SplashID, atMediationRequestInfo, this, 5000);
        Map<String, Object> localExtra = new HashMap<>();
        localExtra.put("key_width", layoutParams.width);
        localExtra.put("key_height", layoutParams.height);
        splashAd.setLocalExtra(localExtra);
        // A cached ad is shown at once; otherwise a request starts, and onAdLoaded shows the ad
        // when it arrives.
        if (splashAd.isAdReady()) {
            Log.d(TAG, "SplashAd is ready to show.");
            splashAd.show(this, container);
        } else {
            Log.d(TAG, "SplashAd isn't ready to show, start to request.");
            splashAd.loadAd();
        }
        ATSplashAd.checkSplashDefaultConfigList(this, IDDefine.ADSOURCEID, localExtra);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //判断请求码
        switch (requestCode) {
            case REQUESTCODE:
                // Whatever the settings page returned, the permission check runs again.
                doRequestPermission(SplashActivity.this);
                break;
        }
    }

    private void guestLogin() {

        // Shows the identity dialog only when guest login is configured. ThirdSDK ignores the call
        // while its dialog is already open.
        if (LLWConfig.GuestLogin){
            com.brivonex.identity.ThirdSDK.getInstance().init(this);
        }
    }

    private void alertUserAgreement() {
        Dialog dialog = new Dialog(this, R.style.native_insert_dialog);
        View inflate = LayoutInflater.from(SplashActivity.this).inflate(R.layout.dialog_agreement, null);
        checkBox = inflate.findViewById(R.id.cb_check);
        tv_xy = inflate.findViewById(R.id.tv_xy);
        tv_ys = inflate.findViewById(R.id.tv_ys);
        ok = inflate.findViewById(R.id.ok_btn);
        tv_toast=inflate.findViewById(R.id.tv_toast);
        cancel = inflate.findViewById(R.id.cancel_btn);
        // Each link sets isUser before opening the viewer, since readxy picks its text from that
        // field.
        tv_xy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isUser = true;
                userAgreement();
            }
        });
        tv_ys.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isUser = false;
                userPrivacy();
            }
        });
        // Checking the box also opens the privacy terms; unchecking opens nothing.
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkBox.isChecked()) {
                    userPrivacy();
                }
            }
        });
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acceptance is saved with apply, which writes in the background, so later
                // launches skip this dialog and go to loadAd.
                if (checkBox.isChecked()) {
                    SharedPreferences.Editor edit = getSharedPreferences("userAgreementResult", MODE_PRIVATE).edit();
                    edit.putBoolean("userAgreementResult", true);
                    edit.apply();
                    doRequestPermission(SplashActivity.this);
                    dialog.dismiss();
                }else {
                    ToastUtils.getInstance(SplashActivity.this).showShortToast("请先同意用户协议和隐私条款");
                }
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cancel button never closes the dialog. Each tap flips flag and toggles the
                // warning text and the button label: 0 to 1 shows tv_toast and relabels the
                // button, and the next tap restores both.
                switch(flag){
                    case 0:
                        flag = 1;
                        tv_toast.setVisibility(View.VISIBLE);
                        cancel.setText("再想想");
                        break;
                        case 1:
                            flag = 0;
                            tv_toast.setVisibility(View.GONE);
                            cancel.setText("不同意");
                            break;
                }
            }
        });
        // Back cannot dismiss the agreement; accepting it is the only way on.
        dialog.setCancelable(false);
        dialog.setContentView(inflate);
        dialog.show();
    }


    private void userAgreement() {
        // Opens a dismissible viewer for the user agreement. isUser is set here as well, so readxy
        // reads the agreement file.
        isUser = true;
        Dialog dialog = new Dialog(this, R.style.native_insert_dialog);

        View inflate = LayoutInflater.from(SplashActivity.this).inflate(R.layout.dialog_user_intimity, null);
        user_title = inflate.findViewById(R.id.user_intimity_title);
        user_title.setText("用户服务协议");
        user_intimity = inflate.findViewById(R.id.user_intimity_content);
        user_intimity.setText(readxy());

        dialog.setContentView(inflate);
        dialog.setCancelable(true);
        dialog.show();
    }

    private void userPrivacy() {
        // Opens the same viewer layout for the privacy terms. isUser false makes readxy read the
        // privacy file.
        isUser = false;
        Dialog dialog = new Dialog(this, R.style.native_insert_dialog);

        View inflate = LayoutInflater.from(SplashActivity.this).inflate(R.layout.dialog_user_intimity, null);
        user_title = inflate.findViewById(R.id.user_intimity_title);
        user_title.setText("用户隐私条款");
        user_intimity = inflate.findViewById(R.id.user_intimity_content);
        user_intimity.setText(readxy());

        dialog.setCancelable(true);
        dialog.setContentView(inflate);
        dialog.show();
    }


    /**
     * Reads the selected raw resource line by line and ends every line with \r\n, so a file with
     * lines "a" and "b" yields "a\r\nb\r\n". On an IOException, the text read so far is dropped
     * and an empty string is returned.
     */
    private String readxy() {

        InputStream is;
        StringBuilder builder = new StringBuilder();
        String str = "";
        String line;
        if (isUser) {
            try {
                is = getResources().openRawResource(R.raw.useragreement);
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                    builder.append("\r\n");
                }

                reader.close();
                str = builder.toString();
                Log.i("str", str);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            try {
                is = getResources().openRawResource(R.raw.privacy);
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                    builder.append("\r\n");
                }

                reader.close();
                str = builder.toString();
                Log.i("str", str);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return str;
    }

    @Override
    public void onAdLoaded() {
        SharedPreferences permission = getSharedPreferences("request", MODE_PRIVATE);
        boolean permis = permission.getBoolean("permission", false);
        // The ad is shown only after loadAd has recorded its flag, through the static mActivity
        // rather than this.
        if (permis) {
            splashAd.show(SplashActivity.mActivity, container);
        }
    }

    @Override
    public void onNoAdError(AdError adError) {
        Log.d("devuser", "onNoAdError:" + adError.printStackTrace());
        // A failed load skips the ad and continues as after a dismissal.
        goToMainActivity();
    }

    @Override
    public void onAdShow(ATAdInfo entity) {
        Log.d("devuser", "onAdShow" + entity.getNetworkFirmId());
        // Reports each impression with the ad's network firm ID and ad source ID; onAdClick
        // reports clicks the same way.
        ReportAd.getInstance().reportAdShow(entity.getNetworkFirmId(), entity.getAdsourceId());
    }

    @Override
    public void onAdClick(ATAdInfo entity) {
        Log.d("devuser", "onAdClick");
        ReportAd.getInstance().reportAdClick(entity.getNetworkFirmId(), entity.getAdsourceId());
    }

    @Override
    public void onAdDismiss(ATAdInfo entity, IATSplashEyeAd splashEyeAd) {
        // Closing the ad continues to the next screen, or to the permission request if loadAd has
        // not run.
        goToMainActivity();
    }

    /**
     * Left empty, so back does nothing on this screen.
     */
    @Override
    public void onBackPressed() {

    }

}

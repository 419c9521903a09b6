/*
 * Runs a real-name verification gate with an online-time countdown. showDialog reads a limit in
 * seconds from the clock JSON's "time" field. Unless the "checkInfo" preferences already hold a
 * "check" value, it shows a non-cancelable dialog whose confirm button sends the name and ID
 * number in a GET request; an errcode of 0 in the nested response stores "success" and stops the
 * countdown. onPause saves the elapsed seconds with a timestamp to the "onlineinfo" preferences,
 * and onResume restores them, resetting to zero on a new calendar day, before startCountdown ticks
 * once a second. When the count reaches the limit, the close icon is hidden, and if the player had
 * closed the dialog it is shown again.
 */
package com.brivonex.identity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.brivonex.commonlib.LLWApi;
import com.brivonex.config.LLWConfig;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ThirdSDK {

    /**
     * Created lazily on the first getInstance call. Every caller shares this one instance, so the
     * dialog, handler and counters below are state shared by the whole process.
     */
    private static ThirdSDK _instance;
    public static ThirdSDK getInstance() {
        if (_instance == null) {
            _instance = new ThirdSDK();
        }
        return _instance;
    }
    private String TAG="devuser";
    /**
     * Set by showDialog, which returns early while it is non-null. The close icon sets it back to
     * null.
     */
    AlertDialog dialog;
    LLWApi.LLWCallback mCallback;
    ImageView ivClose;
    EditText etName,etId;
    private Activity mActivity;
    /**
     * Created anew by each startCountdown call. The success path removes its callbacks to stop the
     * countdown.
     */
    Handler handler;
    /**
     * The JSON string last passed to showDialog, kept so the countdown can reopen the dialog with
     * the same settings.
     */
    String clock;
    /**
     * Becomes true once the player closes the dialog. It gates saving in onPause, starting the
     * countdown in onResume when nothing is saved, and reopening the dialog at the limit.
     */
    public boolean isStart =false;
    SharedPreferences sp;
    /**
     * Limit in seconds read from the clock's "time" field. It keeps its previous value, initially
     * 0, when the clock is empty or cannot be parsed.
     */
    private int time = 0;
    /**
     * Seconds counted so far today. The countdown advances it, onResume restores it and onPause
     * saves it.
     */
    private int duration=0;

    //游客登录: shows the identity dialog with the guest's clock.
    public void init(Activity context){
        // No callback is passed, so mCallback is null for guest sessions.
        showDialog(null,context,LLWConfig.CLOCK);
    }

    //显示防沉迷
    public void showDialog(final LLWApi.LLWCallback callback,Activity context,String clock){

        this.clock=clock;
        mCallback=callback;
        this.mActivity=context;
        // The clock, callback and activity are stored before this early return, so a second call
        // while the dialog is open still updates what the countdown will use.
        if(dialog!=null){
            return;
        }

        // An empty clock skips parsing and leaves time unchanged. For example, {"time":3600} sets
        // time to 3600, while a missing key or malformed JSON only prints a stack trace.
        if (!clock.isEmpty()){
            try {
                JSONObject object=new JSONObject(clock);
                time = object.getInt("time");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (mActivity!=null){//建议使用isFinishing的判断方式来判断是否可显示dialog
            //获取是否进行过认证成功
            sp = context.getSharedPreferences("checkInfo", Context.MODE_PRIVATE);
            String load =sp.getString("check","");
            // Only an empty value shows the dialog; any stored text counts as verified, and then
            // nothing more happens here.
            if (load.equals("")){
                //显示界面
                View vAlertDialog = LayoutInflater.from(context).inflate(R.layout.dialog_identity, null,false);
                dialog = new AlertDialog.Builder(context,R.style.Translucent_NoTitle)
                        .setView(vAlertDialog)
                        .create();
                // Neither outside taps nor back can dismiss it; only the close icon or a
                // successful check ends it.
                dialog.setCanceledOnTouchOutside(false);
                dialog.setCancelable(false);

                TextView tvTips = vAlertDialog.findViewById(R.id.agreetips);
                // Lets links inside the agreement tip text respond to taps.
                tvTips.setMovementMethod(LinkMovementMethod.getInstance());
                etName =vAlertDialog.findViewById(R.id.etname);
                etId =vAlertDialog.findViewById(R.id.etid);
                Button btnSure =vAlertDialog.findViewById(R.id.sure);
                CheckBox cbAgree =vAlertDialog.findViewById(R.id.cbagree);
                ivClose =vAlertDialog.findViewById(R.id.close);

                //确定
                btnSure.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!cbAgree.isChecked()){
                            Toast.makeText(context,"请先同意认证服务协议",Toast.LENGTH_SHORT).show();
                            return;
                        }
                        String name = etName.getText().toString();
                        String id = etId.getText().toString();

                        // Rejects only an empty name or ID; no other format check is made, so a
                        // field of spaces passes.
                        if (name==null || name.length()<=0 || id==null
                                || id.length()<=0 ){
                            Toast.makeText(context,"请填写有效的身份信息",Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // The ID number is passed both as idNum and as ai. The answer arrives
                        // later on OkHttp's background thread.
                        sendOkGet(context,name,id,id);
                    }
                });

                //关闭
                ivClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Closing marks the timer as started; onPause, onResume and the countdown
                        // all test this flag.
                        isStart = true;
                        dialog.dismiss();
                        // Clearing the field lets showDialog build a fresh dialog later, as when
                        // the countdown reaches the limit.
                        dialog =null;
                        SharedPreferences onlineinfo = context.getSharedPreferences("onlineinfo", Context.MODE_PRIVATE);
                        String onlineTime =onlineinfo.getString("onlinetime",null);
                        //是否继续计时
                        //重新开启计时
                        if (onlineTime==null){
                            onResume(context);
                        }
                    }
                });

                dialog.show();
                // If today's count has already reached the limit, the close icon is hidden so the
                // dialog can only be ended by verifying. For example, duration 3600 with time 3600
                // hides it, and with time left at 0 this holds at once.
                if(duration>=time){
                    ivClose.setVisibility(View.GONE);
                }
            }
        }
    }

    //对查询参数进行URL编码
    public static String encodeParam(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    private void sendOkGet(Activity context,String name,String idNum,String ai) {
        // Every user-entered value goes through encodeParam, and platType is fixed at 1. A new
        // OkHttpClient is made for each request.
        String url = String.format("%s/game/idcard?gameId=%s&channelId=%s&version=%s&platType=%s&platId=%s&name=%s&idNum=%s&ai=%s",
                LLWConfig.GAMECENTER,
                LLWConfig.GAMEID,
                LLWConfig.CHANNELID,
                LLWConfig.VERSION,
                1,
                encodeParam(ai),
                encodeParam(name),
                encodeParam(idNum),
                encodeParam(ai));

        //创建OkHttpClient对象
        OkHttpClient okHttpClient = new OkHttpClient();
        //创建一个Call
        Call call = okHttpClient.newCall(new Request.Builder().url(url).get().build());
        //执行请求
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // OkHttp calls this off the main thread for network errors such as timeouts, hence
                // runOnUiThread for the toast.
                Log.d(TAG, "onFailure: ");
                // The player is told, and may try again.
                context.runOnUiThread(() -> Toast.makeText(context,"认证失败",Toast.LENGTH_SHORT).show());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                // body().string() reads and closes the whole body, so it can be called only once.
                // The answer is nested: a top-level "data" object whose "body" field is itself a
                // JSON string, for example {"data":{"body":"{\"errcode\":0}"}}.
                String responseString =response.body().string();
                Log.d(TAG, "onResponse: "+responseString);
                try {
                    JSONObject jsonObject = new JSONObject(responseString);
                    JSONObject phpObj =jsonObject.getJSONObject("data");
                    String phpBody = phpObj.optString("body");

                    JSONObject AiResult = new JSONObject(phpBody);
                    // optInt returns 0 when errcode is absent, so a body without the key is
                    // handled like success.
                    int code = AiResult.optInt("errcode");

                    if (code==0){
                        if (dialog!=null){
                            dialog.dismiss();
                        }
                        //认证成功
                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context,"认证成功",Toast.LENGTH_SHORT).show();
                                // Storing "success" makes later showDialog and startCountdown
                                // calls skip the dialog and the timer. commit writes
                                // synchronously.
                                SharedPreferences.Editor editor = mActivity.getSharedPreferences("checkInfo", Context.MODE_PRIVATE).edit();
                                editor.putString("check", "success");
                                editor.commit();
                                // The dialog may have been closed while the request was pending.
                                if (dialog!=null){
                                    dialog.dismiss();
                                }
                                // Verified: the countdown stops for good.
                                if (handler!=null){
                                    handler.removeCallbacksAndMessages(null);
                                }
                            }
                        });
                    }else{
                        //认证失败
                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context,"认证失败",Toast.LENGTH_SHORT).show();
                                // Clearing both fields makes the player re-enter them; the dialog
                                // stays open for another try.
                                etName.setText("");
                                etId.setText("");
                            }
                        });

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // An answer of another shape, such as an error page, counts as a failure.
                    context.runOnUiThread(() -> {
                        Toast.makeText(context,"认证失败",Toast.LENGTH_SHORT).show();
                        etName.setText("");
                        etId.setText("");
                    });
                }
            }
        });
    }

    public void onResume(Activity context) {
        //重新进入
        SharedPreferences sp = context.getSharedPreferences("onlineinfo", Context.MODE_PRIVATE) ;
        String onlineTime =sp.getString("onlinetime",null);
        // With saved progress, the countdown always restarts; without it, the countdown starts
        // only once the dialog has been closed.
        if (onlineTime!=null){
            try {
                //获得保存在本地的键值
                JSONObject jsonObject= new JSONObject(onlineTime);
                // optInt and optLong give 0 for missing keys. A saved time of 0 falls on a day in
                // 1970, so duration resets to 0. For example, {"duration":1200,"time":<yesterday>}
                // leads to duration 0.
                duration = jsonObject.optInt("duration");
                long logTime = jsonObject.optLong("time");
                boolean today = isToday(logTime);
                if(!today){
                    duration = 0;
                }
                Log.d("devuser","onresume duration:"+duration);
                //开始新的计时
                startCountdown(context);
            } catch (JSONException e) {
                // Only the JSONObject constructor can throw here, so malformed saved text leaves
                // duration unchanged and starts no countdown.
                e.printStackTrace();
            }
        }else{
            //清空时间计数
            duration = 0;
            Log.d("devuser","onresume duration:"+duration);
            if(isStart){
                startCountdown(context);
            }
        }
    }

    /**
     * One timer runs at a time: a second call removes the running one and starts it again for the
     * given activity. A verified user gets no runnable. new Handler() binds to the calling
     * thread's Looper.
     */
    private void startCountdown(Context context) {
        // Clearing the old handler first keeps repeated calls from leaving several runnables
        // ticking at once.
        if(handler!=null){
            handler.removeCallbacksAndMessages(null);
        }

        handler=new Handler();
        sp = context.getSharedPreferences("checkInfo", Context.MODE_PRIVATE);
        //获取是否进行过认证成功
        String check =sp.getString("check","");
        if (check.equals("")){
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // The countdown ends with its activity; the next resumed activity starts it
                    // again. Otherwise the runnable reposts itself first, ticking once a second.
                    if (((Activity)context).isFinishing()){
                        return;
                    }
                    handler.postDelayed(this,1000);
                    // The limit fires only on exact equality. A count restored past the limit,
                    // such as 3700 against 3600, never reaches this branch.
                    duration+=1;
                    if(duration==time){
                        // While the dialog is still open, this hides its close icon. After the
                        // player has closed it, showDialog builds a new one and hides that one's
                        // close icon itself, since duration now equals time.
                        ivClose.setVisibility(View.GONE);
                        if(isStart){
                            showDialog(mCallback,(Activity)context,clock);
                        }
                    }
                }
            };
            //开始倒计时
            handler.postDelayed(runnable,1000);
        }
    }

    public void onPause(Activity context) {
        // Saving happens only after the dialog has been closed. The timestamp lets onResume tell
        // whether the count belongs to today; for example, duration 1200 is saved as
        // {"duration":1200,"time":<now in ms>}.
        if (isStart){
            SharedPreferences.Editor editor = context.getSharedPreferences("onlineinfo", Context.MODE_PRIVATE).edit();
            try {
                JSONObject jsonObject= new JSONObject();
                jsonObject.putOpt("duration",duration);
                jsonObject.putOpt("time",System.currentTimeMillis());
                editor.putString("onlinetime",jsonObject.toString());
                editor.commit();
                Log.d("devuser","onpause duration:"+duration);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 将时间戳转为date
     */
    private Date stampToDate(long lt) {
        // Formats the stamp and parses it back, which drops the milliseconds. On a parse failure,
        // the current time is used instead, which makes isToday true.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = null;
        try {
            String res = simpleDateFormat.format(new Date(lt));
            date = simpleDateFormat.parse(res);
        } catch (ParseException e) {
            e.printStackTrace();
            date = new Date();
        }
        return date;
    }

    /**
     * Compares the yyyy-MM-dd strings of the stamp and of now in the default time zone.
     */
    public boolean isToday(long s) {
        Date date = stampToDate(s);
        if (date == null) {
            return false;
        }
        return isThisTime(date, "yyyy-MM-dd");
    }
    /**
     * Two dates match when their strings are equal under the pattern. So "yyyy-MM-dd" means the
     * same calendar day, and "yyyy-MM-dd HH" would mean the same hour.
     */
    public boolean isThisTime(Date date, String pattern) {
        if(date==null){
            return false;
        }
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        String param = sdf.format(date);//参数时间
        String now = sdf.format(new Date());//当前时间
        if (param.equals(now)) {
            return true;
        }
        return false;
    }
}

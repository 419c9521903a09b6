package com.brivonex.stubs;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import com.brivonex.identity.ThirdSDK;

/**
 * Stand-in for the game's main activity, the host that this SDK serves (not the real game): a
 * plain screen, opened by the package-name action, that hands its onResume / onPause to
 * ThirdSDK so that play time is counted.
 */
public class GameActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("游戏");
        text.setGravity(Gravity.CENTER);
        setContentView(text);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ThirdSDK.getInstance().onResume(this);
    }

    @Override
    protected void onPause() {
        ThirdSDK.getInstance().onPause(this);
        super.onPause();
    }
}

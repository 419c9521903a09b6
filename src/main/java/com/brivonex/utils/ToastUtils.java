/*
 * Keeps one shared ToastUtils that shows short toasts through the application context of whichever
 * context last called getInstance.
 */
package com.brivonex.utils;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {
    private static ToastUtils _instance;
    private Context context;

    public static ToastUtils getInstance(Context context) {
        if (_instance == null) {
            _instance = new ToastUtils();
        }
        _instance.context = context.getApplicationContext();
        return _instance;
    }

    public void showShortToast(String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}

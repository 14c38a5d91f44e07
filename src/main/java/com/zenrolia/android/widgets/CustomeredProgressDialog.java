/*
 * Shows a standard ProgressDialog and arms a 15-second timeout. If the dialog is still showing
 * then, it is dismissed and a toast is shown.
 */
package com.zenrolia.android.widgets;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

public class CustomeredProgressDialog extends ProgressDialog {

	public CustomeredProgressDialog(Context context) {
		super(context);		
	}
	
	public static ProgressDialog show(final Handler handler, final Context context,
            CharSequence title, CharSequence message) {
        final ProgressDialog dialog = ProgressDialog.show(context, title, message, false);
        Timer timer=new Timer();
        TimerTask task=new TimerTask(){
        	public void run(){
        		// The timer runs on its own thread, so the dismiss and the toast are posted to the
        		// caller's handler, which needs a Looper thread such as the main thread.
        		handler.post(new Runnable(){
        			public void run(){
        				if(dialog.isShowing()){
        					dialog.dismiss();
                            Toast.makeText(context, "加载失败，请检查您的网络状态。", 5000).show();
        				}
        			}
        		});
        	}
        };
        timer.schedule(task, 15000);
        return dialog;
    }

}

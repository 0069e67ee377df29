package com.md.soundid.earprint.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.md.soundid.earprint.R;

/**
 * Dialogs and package information shared by the screens.
 */
public class AndroidUtil {

	/**
	 * The version name of the app's own package, or "" when it cannot be read.
	 */
	public static String getAppVersion(Context context)
	{
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	public static void DisplayImportantInformationDialog(Context context, int res_title, int res_msg, DialogInterface.OnClickListener okListener)
	{
		DisplayImportantInformationDialog(context, context.getString(res_title), context.getString(res_msg), okListener);
	}

	/**
	 * An alert with only an OK button. It cannot be cancelled, so the user must confirm it; OK
	 * closes it, then runs the listener.
	 */
	public static void DisplayImportantInformationDialog(Context context, String title, String msg, DialogInterface.OnClickListener okListener)
	{
		final Dialog alert = createDialog(context, title, msg, okListener);
		alert.findViewById(R.id.btn_cancel).setVisibility(View.GONE);
		alert.setCancelable(false);
		alert.show();
	}

	/**
	 * A question with OK, which closes it and runs the listener, and Cancel, which only closes it.
	 */
	public static void DisplayQuestionMsg(Context context, int res_title, int res_msg, DialogInterface.OnClickListener okListener)
	{
		final Dialog alert = createDialog(context, context.getString(res_title), context.getString(res_msg), okListener);
		Button btn_cancel = (Button)alert.findViewById(R.id.btn_cancel);
		btn_cancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				alert.cancel();
			}
		});
		alert.show();
	}

	private static Dialog createDialog(Context context, String title, String msg, final DialogInterface.OnClickListener okListener)
	{
		final Dialog alert = new Dialog(context);
		alert.setContentView(R.layout.custom_alert_dialog);
		alert.setTitle(title);

		TextView text = (TextView)alert.findViewById(R.id.text);
		text.setText(msg);

		Button btn_ok = (Button)alert.findViewById(R.id.btn_ok);
		btn_ok.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				alert.dismiss();
				okListener.onClick(alert, DialogInterface.BUTTON_POSITIVE);
			}
		});
		return alert;
	}
}

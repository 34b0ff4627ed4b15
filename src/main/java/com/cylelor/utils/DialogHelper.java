/*
 * Builds and shows an alert with a title, message and two buttons in one call; UpdateManager uses
 * it to offer a retry after a failed download.
 */
package com.cylelor.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * 对话框
 */
public class DialogHelper {

	/** 确认对话框：确定按钮执行 onOk，取消按钮执行 onCancel（为 null 时只关闭） */
	public static void Confirm(Context context, CharSequence title, CharSequence message, CharSequence okText,
			DialogInterface.OnClickListener onOk, CharSequence cancelText, DialogInterface.OnClickListener onCancel) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(message).setPositiveButton(okText, onOk)
				.setNegativeButton(cancelText, onCancel).show();
	}
}

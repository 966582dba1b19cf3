/*
 * Shows the about screen and turns a long press on the icon into a hidden switch for logging. When
 * the stored logcat mode is off, a long press turns it on. When it is on, a dialog offers to share
 * the log file through a send chooser or to turn logging off. Either change to the mode asks the
 * user to reopen the app.
 */
package com.view.ppcs.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.view.ppcs.AppApplication;
import com.view.ppcs.R;
import com.view.ppcs.activity.base.BaseActivity;
import com.view.ppcs.util.LuDefaultSetting;
import com.view.ppcs.util.LuUtils;
import com.view.ppcs.util.UiUtil;

import java.io.File;

public class AboutActivity extends BaseActivity {

	/**
	 * Holds this activity so the anonymous listeners and dialog callbacks can hand it to the
	 * settings and toast helpers.
	 */
	private Context m_context = null;
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_about);

		setTitle(getString(R.string.global_more_about));

		m_context = this;

		// long press on the icon toggles logging or offers to export the log file
		findViewById(R.id.icon_imageview).setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// The stored mode picks the branch: on opens the export-or-close dialog, off
				// enables logging with no dialog at all.
				if (LuDefaultSetting.getLogcatMode(m_context)) {
					final AlertDialog.Builder builder = new AlertDialog.Builder(m_context);
					builder.setMessage("Do you want close log or export log ?");
					builder.setPositiveButton("Export Log", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent shareIntent = new Intent();
							shareIntent.setAction(Intent.ACTION_SEND);
							// The log file at the application's log path is attached as a content
							// URI, shared as plain text through a chooser.
							shareIntent.putExtra(Intent.EXTRA_STREAM, LuUtils.getFileUriForPath(AboutActivity.this, AppApplication.g_logPath));
							// The read grant lets the receiving app open the content URI without
							// needing its own access to this app's storage.
							shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

							shareIntent.setType("text/plain");
							startActivity(Intent.createChooser(shareIntent, getString(R.string.global_share)));
							builder.create().dismiss();
						}
					});
					builder.setNegativeButton("Close Log", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Only the stored flag is written here, and the message asks the user
							// to reopen the app for the change to apply.
							LuDefaultSetting.setLogcatMode(m_context,false);
							UiUtil.showMsg(m_context,"Did close log, pls reopen APP");
							builder.create().dismiss();
						}
					});
					builder.create();
					builder.show();
				} else {
					LuDefaultSetting.setLogcatMode(m_context,true);
					UiUtil.showMsg(m_context,"Did open log, pls reopen APP");
				}
				return false;
			}
		});

	}

}

/*
 * Shows the available app version and its change log from MyApp.system_data, then downloads the
 * APK to a fixed path on a background Pthread and opens it with the package installer. Download
 * progress, completion and errors arrive through DataProgress callbacks, and each one hands its UI
 * work to MyApp.invoke. The user can instead open the download URL in a browser, or stop prompts
 * for this version unless app_version_no_cancel is 1.
 */
package com.zalverex.ui;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zalverex.common.BaseActivity;
import com.zalverex.common.DataProgress;
import com.zalverex.common.FileUtil;
import com.zalverex.common.MyApp;
import com.zalverex.common.PclickListener;
import com.zalverex.common.Prunnable;
import com.zalverex.common.Pthread;

import java.io.File;

public class UpdateApkActivity extends BaseActivity
{
	private final String down_url = "http://www.download-site.example/m/down.aspx";
	private final String default_local_path = FileUtil.down + "qlv77_love.apk";

	private int err_down_count = 0;

	@Override
	public void create()
	{
		layout(R.layout.update_apk);

		set_text(R.id.title, "版本更新");
		hide(R.id.action);
		hide(R.id.back);

		set_text(R.id.tv_version_name, MyApp.system_data.str("app_version_name"));
		set_text(R.id.tv_update_content, MyApp.system_data.str("app_version_log"));
		
		onclick(R.id.btn_update, "download_update");

		onclick(R.id.tv_browser_down, "browser_down");

		onclick(R.id.tv_tip_no, new PclickListener()
		{

			public void onclick()
			{
				if(MyApp.system_data.num("app_version_no_cancel") == 1)
				{
					MyApp.toast("当前版本包含重要更新，不能忽略此版本的更新！");
				}
				else
				{
					dialog_yes_or_no("您确定要放弃更新，并取消对此版本的更新提示吗？", "确定", "取消", context, "version_top_no");
				}
			}

		});
	}

	public void version_top_no()
	{
		// Records the current app_version as the one not to prompt about, then writes all of
		// system_data back as a string so the choice outlives this screen.
		MyApp.system_data.set("app_version_no_tip", MyApp.system_data.num("app_version"));
		
		MyApp.set("system_data", MyApp.system_data.toString());

		finish();
	}

	public void browser_down()
	{
		Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(down_url));
		startActivity(viewIntent);
	}

	public void download_update()
	{
		hide(R.id.btn_update);
		show(R.id.layout_download);

		new Pthread()
		{

			public void run()
			{
				DataProgress data_progress = new DataProgress()
				{

					public void oncomplete(String local_file)
					{
						MyApp.invoke(new Prunnable(local_file)
						{

							public void run()
							{
								// The file is checked at default_local_path, not at the path
								// reported by the callback, which is only logged.
								File apkfile = new File(default_local_path);

								log(params[0] + " | " + apkfile.toString());

								if (apkfile.exists())
								{
									// The button is restored as re-download before the installer
									// opens, so returning to this screen allows another download.
									ag_down();
									
									Intent i = new Intent(Intent.ACTION_VIEW);
									i.setDataAndType(Uri.parse("file://" + apkfile.toString()), "application/vnd.android.package-archive");
									startActivity(i);
								}
							}

						});
					}

					public void ondownloading(int percentage)
					{
						MyApp.invoke(new Prunnable(percentage)
						{

							public void run()
							{
								// The value is taken as a float so that percentage / 100 is not
								// integer division, which would give 0 for anything below 100.
								// Example: 45 with a 400-pixel wrapper gives a bar 180 pixels wide
								// and 5 dip tall.
								float percentage = (Integer) params[0];

								View wrapper = findViewById(R.id.download_progress_wrapper);

								ImageView p = (ImageView) findViewById(R.id.download_progress);

								int w = (int) ((percentage / 100) * wrapper.getWidth());

								p.setLayoutParams(new RelativeLayout.LayoutParams(w, MyApp.dip2pix(5)));
							}

						});
					}
					
					public void onerror(final String msg)
					{
						MyApp.invoke(new Prunnable(msg)
						{

							public void run()
							{
								ag_down();
								// The first failure only shows an alert; from the second failure
								// on, the dialog offers browser_down instead.
								err_down_count++;
								if(err_down_count < 2)
								{
									dialog_alert("提示", "网络出现问题，已被迫中断！");
								}
								else
								{
									dialog_yes_or_no("下载失败，需要切换到浏览器下载吗？", "确定", "取消", context, "browser_down");
								}
							}

						});
					}
				};

				data_progress.down(down_url, default_local_path);

			}
		};
	}

	private void ag_down()
	{
		show(R.id.btn_update);
		set_text(R.id.btn_update, "重新下载");
		hide(R.id.layout_download);
	}

	@Override
	public boolean onback()
	{
		// Back asks for confirmation rather than leaving directly; the dialog names act_finish as
		// the method to run when confirmed.
		dialog_yes_or_no("您确定要放弃本次更新吗？", "确定", "取消", context, "act_finish");

		return false;
	}
}

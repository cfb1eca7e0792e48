/*
 * Shows the app's about screen: the installed version name, links to the brand, mission and mall
 * pages, and an on-demand update check. The check shows a progress dialog, asks AppData for the
 * latest version, and compares the server's version number with the installed versionCode. When
 * the server version is newer, the dialog content and download link come from the updater stored
 * in AppConfig. Otherwise a "no update" message appears. The progress dialog is created on the
 * first check and reused by later ones. Both the success and failure paths dismiss it.
 */
package com.belsatec.weight.ui.setting;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belsatec.weight.AppConfig;
import com.belsatec.weight.AppData;
import com.belsatec.weight.R;
import com.belsatec.weight.model.Result;
import com.belsatec.weight.model.Version;
import com.belsatec.weight.ui.base.BaseActivity;
import com.belsatec.weight.utils.UI;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * 关于页面
 */
public class AboutActivity extends BaseActivity implements View.OnClickListener {
    private final String TAG = getClass().getSimpleName();

    private TextView about_version;           // 版本号

    private TextView about_brand;             // 关于品牌
    private TextView about_mission;           // 我们的态度

    private TextView about_check_version;     // 检查新版本
    private TextView about_mall;              // 去商城

    private ImageView iv_back;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        initView();
        initData();
    }

    private void initView() {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        about_version = (TextView) findViewById(R.id.about_version);
        // The about_version string is a format pattern, and the installed versionName fills it.
        about_version.setText(String.format(
                getString(R.string.about_version),
                AppConfig.getPackageInfo().versionName));

        about_brand = (TextView) findViewById(R.id.about_brand);
        about_mission = (TextView) findViewById(R.id.about_mission);

        about_check_version = (TextView) findViewById(R.id.about_check_version);

        about_mall = (TextView) findViewById(R.id.about_mall);

        about_brand.setOnClickListener(this);
        about_mission.setOnClickListener(this);
        about_check_version.setOnClickListener(this);
        about_mall.setOnClickListener(this);
    }

    private void initData() {

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.about_brand:
                UI.startAboutBrand(this);
                break;
            case R.id.about_mission:
                UI.startAboutMission(this);
                break;
            case R.id.about_check_version:
                // The dialog is created on the first check only. Later checks reuse it and just
                // reset its message.
                if (progress == null) {
                    progress = new ProgressDialog(this);
                }
                progress.setMessage(getString(R.string.msg_submit));
                progress.show();

                AppData.updater(new Callback<Result<Version>>() {
                    @Override
                    public void success(Result<Version> result, Response response) {
                        // A response that is not a success, or has no body, shows nothing. The
                        // progress dialog is still dismissed below.
                        if (result.isSuccess() && result.getBody() != null) {
                            Version version = result.getBody();
                            // For example, a server version of 12 against an installed versionCode
                            // of 11 leads to the update dialog, while 11 against 11 shows the "no
                            // update" message.
                            if (version.getVersion() > AppConfig.getPackageInfo().versionCode) {
                                // The title, text, URL and force flag come from the updater saved
                                // in AppConfig, not from this response. If it is null or not
                                // marked as new, nothing is shown even though the server version
                                // is higher.
                                final Version ver = AppConfig.getUpdater();
                                if (ver != null && ver.isNewVersion()) {
                                    // Opens the update URL with ACTION_VIEW, so a browser or other
                                    // handler does the download.
                                    DialogInterface.OnClickListener download = new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent intent = new Intent();
                                            intent.setAction(Intent.ACTION_VIEW);
                                            Uri content_url = Uri.parse(ver.getUrl());
                                            intent.setData(content_url);
                                            startActivity(intent);
                                        }
                                    };
                                    AlertDialog.Builder builder = new AlertDialog.Builder(AboutActivity.this);
                                    builder.setTitle(getString(R.string.new_version));
                                    builder.setMessage(ver.getContent());
                                    builder.setPositiveButton(R.string.update, download);
                                    // A forced update gets no cancel button and cannot be
                                    // dismissed with back, so the only way out of the dialog is
                                    // the update button.
                                    if (ver == null || ver.isForce()) {
                                        builder.setCancelable(false);
                                    } else {
                                        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        });
                                    }
                                    AlertDialog dialog = builder.create();
                                    dialog.show();
                                }
                            } else {
                                UI.MsgBox.show(AboutActivity.this, R.string.about_version_no_update);
                            }
                        }
                        // Dismisses the progress dialog on every success path, whether or not a
                        // dialog or message was shown.
                        progress.dismiss();
                    }

                    @Override
                    public void failure(RetrofitError retrofitError) {
                        progress.dismiss();
                        UI.error(AboutActivity.this, retrofitError);
                    }
                });

                break;
            case R.id.about_mall:
                UI.startAboutMall(this);
                break;
        }
    }

    /**
     * Shared by every version check. It is dismissed in both callbacks.
     */
    ProgressDialog progress;
}

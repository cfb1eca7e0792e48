/*
 * Loads the user's task page in a WebView, passing the current user id and the stored cookie value
 * as query parameters. A ViewSwitcher shows child 1 while a page loads and child 0 when it
 * finishes. A load error hides the WebView and shows a refresh button, which reloads the page and
 * shows the WebView again. Links ending in .mp4 open in an external video viewer instead of the
 * WebView.
 */
package com.belsatec.weight.ui.main.task;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ViewSwitcher;

import com.belsatec.weight.AppConfig;
import com.belsatec.weight.R;
import com.belsatec.weight.ui.base.BaseFragment;

public class GoalDayTaskFragment extends BaseFragment {

    private final String TAG = getClass().getSimpleName();

    private ViewSwitcher switcher;
    private WebView webView;
    private Button btn_refresh;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_goal_menu, null);

        initView(view);
        initData();

        return view;
    }

    private void initView(View view) {

        switcher = (ViewSwitcher) view.findViewById(R.id.switcher);
        webView = (WebView) view.findViewById(R.id.webview);
        btn_refresh = (Button) view.findViewById(R.id.btn_refresh);

        btn_refresh.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(final View v) {
                // Goes back to the loading child before reloading, and undoes what onReceivedError
                // hid by showing the WebView and hiding the button.
                switcher.setDisplayedChild(1);
                webView.reload();
                webView.setVisibility(View.VISIBLE);
                btn_refresh.setVisibility(View.GONE);
            }
        });
        // initView runs before initData, so the client and JavaScript are already set when the
        // first loadUrl starts.
        webView.setWebViewClient(webViewClient);
        webView.getSettings().setJavaScriptEnabled(true);
    }

    private void initData() {
        webView.loadUrl(com.belsatec.weight.AppData.URLs.URL_API + "/usertask/index.imybest?userId="+AppConfig.getCurrentUser().getUserId()+"&authenticationId="+AppConfig.getCookie());
        Log.i("TAG", com.belsatec.weight.AppData.URLs.URL_API + "/usertask/index.imybest?userId="+AppConfig.getCurrentUser().getUserId());
    }


    private WebViewClient webViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            // .mp4
            if (url.toLowerCase().endsWith(".mp4")) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(
                        Uri.parse(url),
                        "video/mp4");
                startActivity(intent);
            }
            // Returns true only for .mp4 links, so the WebView skips those and loads every other
            // URL itself.
            return url.toLowerCase().endsWith(".mp4");
        }

        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.e(TAG, "+++ ON PAGE STARTED +++" + url);
            super.onPageStarted(view, url, favicon);

            // Shows the loading child every time a page starts, including loads started by reload.
            switcher.setDisplayedChild(1);
        }

        public void onPageFinished(WebView view, String url) {
            switcher.setDisplayedChild(0);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Stops and clears the failed page and hides the WebView, leaving only the refresh
            // button to start a new load.
            view.stopLoading();
            view.clearView();
            view.setVisibility(View.GONE);
            btn_refresh.setVisibility(View.VISIBLE);
        }
    };

}

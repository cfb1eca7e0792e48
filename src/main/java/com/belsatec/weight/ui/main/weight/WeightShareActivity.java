/*
 * Shows the BMI, weight and body fat from the stored weight record at index 0, styles the screen
 * by body type, and shares a cropped screenshot with a matching message. initData reads that
 * record and the current user, then switches on the body type, which is computed from the user's
 * sex. The switch picks the message, images and background color. Tapping the share button logs an
 * analytics event, then passes share_msg and the bitmap from viewShot to AppContext.openShare.
 */
package com.belsatec.weight.ui.main.weight;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belsatec.weight.AppConfig;
import com.belsatec.weight.AppContext;
import com.belsatec.weight.AppData;
import com.belsatec.weight.R;
import com.belsatec.weight.model.Weight;
import com.belsatec.weight.model.result.User;
import com.belsatec.weight.ui.base.BaseActivity;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;

import me.wellevex.widget.GifView;

public class WeightShareActivity extends BaseActivity implements View.OnClickListener {
    private final String TAG = getClass().getSimpleName();
    /**
     * Each shows one whole-number value written by initData.
     */
    private TextView bmi, weight, fat;
    private Button share;
    private Weight last_weight;
    private User user;
    private GifView share_img;
    private ImageView temp_img, text_desc, iv_back;
    private LinearLayout main;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weight_share);
        initView();
        initData();
    }

    private void initView() {
        bmi = (TextView) findViewById(R.id.tv_share_bmi);
        weight = (TextView) findViewById(R.id.tv_share_weight);
        fat = (TextView) findViewById(R.id.tv_share_fat);
        share = (Button) findViewById(R.id.btn_share_share);
        share.setOnClickListener(this);
        share_img = (GifView) findViewById(R.id.share_img);
        temp_img = (ImageView) findViewById(R.id.temp_img);
        text_desc = (ImageView) findViewById(R.id.text_desc);
        main = (LinearLayout) findViewById(R.id.main);
        iv_back=(ImageView)findViewById(R.id.iv_back);
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initData() {
        last_weight = AppData.Db.getWeight(0);
        user = AppConfig.getCurrentUser();

       share_img.setGifImageType(GifView.GifImageType.COVER);
        // %.0f rounds to a whole number, so a BMI of 22.6 is shown as 23. The record and the user
        // are used without null checks, so both must exist when this screen opens.
        bmi.setText(String.format("%.0f", last_weight.getBmi()));
        weight.setText(String.format("%.0f", last_weight.getWeight()));
        fat.setText(String.format("%.0f", last_weight.getBodyFat()));
        // The male and female variants of each letter share one branch, so only the letter decides
        // the look. A type outside these cases keeps the default message and the layout's own
        // images and color.
        switch (last_weight.getBodyType(user.getSex())) {
            case BODY_TYPE_MALE_A:
            case BODY_TYPE_FEMALE_A:
                // Each branch sets share_msg, puts the letter's drawables on share_img, temp_img
                // and text_desc, and gives main the letter's color.
                share_msg = getString(R.string.share_share_msg_a);
                share_img.setGifImage(R.drawable.share_a);
                temp_img.setImageResource(R.drawable.share_a);
                main.setBackgroundColor(getResources().getColor(R.color.share_a));
                text_desc.setImageResource(R.drawable.andp_a);
                break;
            case BODY_TYPE_MALE_B:
            case BODY_TYPE_FEMALE_B:
                share_msg = getString(R.string.share_share_msg_b);
                share_img.setGifImage(R.drawable.share_b);
                temp_img.setImageResource(R.drawable.share_b);
                main.setBackgroundColor(getResources().getColor(R.color.share_b));
                text_desc.setImageResource(R.drawable.andp_b);
                break;
            case BODY_TYPE_MALE_C:
            case BODY_TYPE_FEMALE_C:
                share_msg = getString(R.string.share_share_msg_c);
                share_img.setBackgroundResource(R.drawable.share_c);
                temp_img.setImageResource(R.drawable.share_c);
                main.setBackgroundColor(getResources().getColor(R.color.share_c));
                text_desc.setImageResource(R.drawable.andp_c);
                break;
            case BODY_TYPE_MALE_D:
            case BODY_TYPE_FEMALE_D:
                share_msg = getString(R.string.share_share_msg_d);
                share_img.setGifImage(R.drawable.share_d);
                temp_img.setImageResource(R.drawable.share_d);
                main.setBackgroundColor(getResources().getColor(R.color.share_d));
                text_desc.setImageResource(R.drawable.andp_d);
                break;
            case BODY_TYPE_MALE_E:
            case BODY_TYPE_FEMALE_E:
                share_msg = getString(R.string.share_share_msg_e);
                share_img.setGifImage(R.drawable.share_e);
                temp_img.setImageResource(R.drawable.share_e);
                main.setBackgroundColor(getResources().getColor(R.color.share_e));
                text_desc.setImageResource(R.drawable.andp_e);
                break;
            case BODY_TYPE_MALE_F:
            case BODY_TYPE_FEMALE_F:
                share_msg = getString(R.string.share_share_msg_f);
                share_img.setGifImage(R.drawable.share_f);
                temp_img.setImageResource(R.drawable.share_f);
                main.setBackgroundColor(getResources().getColor(R.color.share_f));
                text_desc.setImageResource(R.drawable.andp_f);
                break;
            case BODY_TYPE_MALE_G:
            case BODY_TYPE_FEMALE_G:
                share_msg = getString(R.string.share_share_msg_g);
                share_img.setGifImage(R.drawable.share_g);
                temp_img.setImageResource(R.drawable.share_g);
                main.setBackgroundColor(getResources().getColor(R.color.share_g));
                text_desc.setImageResource(R.drawable.andp_g);
                break;
            case BODY_TYPE_MALE_H:
            case BODY_TYPE_FEMALE_H:
                share_msg = getString(R.string.share_share_msg_h);
                share_img.setGifImage(R.drawable.share_h);
                temp_img.setImageResource(R.drawable.share_h);
                main.setBackgroundColor(getResources().getColor(R.color.share_h));
                text_desc.setImageResource(R.drawable.andp_h);
                break;
            default:
                break;
        }
    }

    /**
     * Field initializers run before onCreate, so this default is already set when initData's
     * switch overwrites it. It stays in place when no branch matches.
     */
    private String share_msg = "我正在使用#示例体重管理#减肥呢，大家都要加油哦！";

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_share_share:
                MobclickAgent.onEvent(this,"weight_share");
                // The animated view is hidden only around the screenshot and the openShare call,
                // and it is shown again right after.
                share_img.setVisibility(View.GONE);
                AppContext.openShare(this,share_msg,viewShot(),snsPostListener);
                share_img.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * Both callbacks are empty, so the share result is ignored and the screen is left as it is.
     */
    private SocializeListeners.SnsPostListener snsPostListener = new SocializeListeners.SnsPostListener() {

        @Override
        public void onStart() {

        }

        @Override
        public void onComplete(SHARE_MEDIA platform, int eCode,
                               SocializeEntity entity) {
        }

    };

    /**
     * Returns the window content below the status bar and the header view. The method reads the
     * decor view's drawing cache and takes the status bar height from the top of the visible
     * display frame. It adds the header's height and crops from that point down across the full
     * display width. Example: a 1080x1920 display with a 75 px status bar and a 150 px header
     * gives a crop that starts at y 225 and is 1695 px high.
     */
    private Bitmap viewShot() {

        View view = getWindow().getDecorView();
        view.postInvalidate();
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache();
        Bitmap cacheBmp = view.getDrawingCache();
        Rect frame = new Rect();
        // 测量屏幕和状态栏高度
        getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        int statusBarHeight = frame.top;
        Log.i("TAG", "" + statusBarHeight);
        // Width and height come from the display, so the crop relies on the drawing cache being at
        // least that large.
        int width = getWindowManager().getDefaultDisplay().getWidth();
        int height = getWindowManager().getDefaultDisplay().getHeight();
        // 根据坐标点和需要的宽和高创建bitmap
        int vh=findViewById(R.id.header).getHeight();
        Bitmap bp = Bitmap.createBitmap(cacheBmp, 0, statusBarHeight + vh, width, height
                - statusBarHeight-vh);
        // The cache is destroyed only after the crop, since the cache bitmap is the crop's source.
        view.destroyDrawingCache();
        return bp;
    }

}

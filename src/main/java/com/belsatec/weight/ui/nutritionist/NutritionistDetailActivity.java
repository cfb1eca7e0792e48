/*
 * Shows a nutritionist's profile and lets the user call, chat, and follow or unfollow. The
 * Nutritionist passed in the intent is drawn at once by initData. 500 ms later getInfo fetches the
 * full record, replaces nutritionist and user, and runs initData again to redraw. The follow
 * checkbox changes state through the server and flips the shared followed flag only on success;
 * that flag decides whether the next click follows or unfollows.
 */
package com.belsatec.weight.ui.nutritionist;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.belsatec.weight.AppData;
import com.belsatec.weight.R;
import com.belsatec.weight.model.Result;
import com.belsatec.weight.model.result.Nutritionist;
import com.belsatec.weight.model.result.NutritionistInfo;
import com.belsatec.weight.model.result.User;
import com.belsatec.weight.ui.base.BaseActivity;
import com.belsatec.weight.utils.StringUtils;
import com.belsatec.weight.utils.UI;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class NutritionistDetailActivity extends BaseActivity {
    private final String TAG = this.getClass().getSimpleName();

    private ImageView iv_back;

    private ImageView face,iv_info;
    private TextView name;
    private TextView title;
    private TextView age;
    private Button call;
    private Button msg;
    private CheckBox follow;
    private TextView profile;
    private TextView experience;
    private RatingBar star;

    /**
     * Comes from the intent first and is replaced by the server's copy once getInfo succeeds;
     * every click handler reads whichever value is current.
     */
    private Nutritionist nutritionist;
    /**
     * Set only by a successful getInfo; until then it is null, and the message button passes that
     * null to UI.startEasyMobChat.
     */
    private User user;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nutritionist_detail);

        initView();
        initData();

        getInfo();
    }

    private void initView() {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        face = (ImageView) findViewById(R.id.face);
        name = (TextView) findViewById(R.id.name);
        title = (TextView) findViewById(R.id.title);
        age = (TextView) findViewById(R.id.age);
        call = (Button) findViewById(R.id.call);
        msg = (Button) findViewById(R.id.msg);
        follow = (CheckBox) findViewById(R.id.follow);
        profile = (TextView) findViewById(R.id.profile);
        experience = (TextView) findViewById(R.id.experience);
        star = (RatingBar) findViewById(R.id.star);

        call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // nutritionist is read at click time, so after getInfo the refreshed record is
                // used.
                UI.callPhone(NutritionistDetailActivity.this, nutritionist);
            }
        });

        msg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UI.startEasyMobChat(NutritionistDetailActivity.this,user);
            }
        });

        follow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 关注营养师
                if (!nutritionist.isFollowed()) {
                    //关注
                    AppData.follow(nutritionist.getUserId(), new Callback<Result<String>>() {
                        @Override
                        public void success(Result<String> stringResult, Response response) {
                            // On success both the label and the flag switch, so the next click
                            // takes the other branch. On a false result or a failed request both
                            // stay as they were.
                            if (stringResult.isSuccess()) {
                                follow.setText(R.string.cancel_follow);
                                UI.makeToast(NutritionistDetailActivity.this, "关注成功");
                                nutritionist.setFollowed(true);
                            } else {
                                UI.makeToast(NutritionistDetailActivity.this, stringResult.getErrorMsg());
                            }
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            UI.error(NutritionistDetailActivity.this, error);
                        }
                    });
                } else {
                    //取消关注
                    AppData.unfollow(nutritionist.getUserId(), new Callback<Result<String>>() {
                        @Override
                        public void success(Result<String> stringResult, Response response) {
                            // Mirrors the follow branch: the label and flag go back to
                            // not-followed only when the server reports success.
                            if (stringResult.isSuccess()) {
                                follow.setText(R.string.add_follow);
                                UI.makeToast(NutritionistDetailActivity.this, "取消关注成功");
                                nutritionist.setFollowed(false);
                            } else {
                                UI.makeToast(NutritionistDetailActivity.this, stringResult.getErrorMsg());
                            }
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            UI.error(NutritionistDetailActivity.this, error);
                        }
                    });
                }
            }
        });

        // Must stay before initData, which reads nutritionist for every view.
        nutritionist = getExtraObj1(Nutritionist.class);
    }

    private void initData() {
        name.setText(nutritionist.getName());
        title.setText(nutritionist.getTitle());
        // The age goes into the online_detail_age string resource as a format argument.
        age.setText(getString(R.string.online_detail_age, nutritionist.getAge()));
        profile.setText(nutritionist.getProfile());
        experience.setText(nutritionist.getExperience());
        star.setRating(nutritionist.getStar());
        // Label and checked state are inverted: a followed nutritionist shows the cancel-follow
        // text and an unchecked box.
        follow.setText(nutritionist.isFollowed() ? R.string.cancel_follow : R.string.add_follow);
        follow.setChecked(!nutritionist.isFollowed());

        String faceURL = nutritionist.getPhoto();
        // An empty photo path shows the default avatar; otherwise the path is appended to URL_API
        // to form the image URL.
        if (StringUtils.isEmpty(faceURL)) {
            face.setImageResource(R.drawable.default_avatar);
        } else {
            ImageLoader.getInstance().displayImage(AppData.URLs.URL_API+faceURL, face);
        }
    }

    private void getInfo() {
        // The request starts 500 ms after creation. A failure is ignored, leaving the intent data
        // on screen.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                AppData.nutritionist(nutritionist.getUserId(),new Callback<Result<NutritionistInfo>>() {
                    @Override
                    public void success(Result<NutritionistInfo> nutritionistInfoResult, Response response) {
                        if (nutritionistInfoResult.isSuccess()){
                            nutritionist=nutritionistInfoResult.getBody().getDietitians();
                            // The followed flag comes from the info body, not the dietitian
                            // record, so it is copied onto the new object.
                            nutritionist.setFollowed(nutritionistInfoResult.getBody().isFollowed());
                            user=nutritionistInfoResult.getBody().getCu();
                            // The chat user takes the nutritionist's name as its nickname.
                            user.setNickname(nutritionist.getName());
                            // Running initData again redraws every field, including the follow
                            // label and photo, from the new record.
                            initData();
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                    }
                });

            }
        }, 500);
    }
}

/*
 * Shows a head-to-head view of one challenge between two participants. The challenge and the user
 * come from the intent extras. The title is set from the challenge's time settings, and
 * get_challenge_vs is called with the challenge's ucId and the user's userId. The reply fills the
 * first participant's panel and, when present, the second one.
 */
package com.belsatec.weight.ui.challenge;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belsatec.weight.AppData;
import com.belsatec.weight.R;
import com.belsatec.weight.model.Result;
import com.belsatec.weight.model.result.Challenge;
import com.belsatec.weight.model.result.User;
import com.belsatec.weight.ui.base.BaseActivity;
import com.belsatec.weight.utils.UI;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ChallengeVsActivity extends BaseActivity {
    private final String TAG = getClass().getSimpleName();
    private User user;
    private Challenge challenge;

    private TextView title;
    private TextView challenger_name_f;
    private TextView challenger_finish_f;
    private TextView challenger_unfinish_f;
    private ImageView challenger_avatar_f;
    private TextView challenger_name_s;
    private TextView challenger_finish_s;
    private TextView challenger_unfinish_s;
    private ImageView challenger_avatar_s;
    private ImageView iv_back;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_challenge_vs);
        initView();
        initData();
    }

    private void initView() {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        title = (TextView) findViewById(R.id.title);
        challenger_name_f = (TextView) findViewById(R.id.challenger_name_f);
        challenger_finish_f = (TextView) findViewById(R.id.challenger_finish_f);
        challenger_unfinish_f = (TextView) findViewById(R.id.challenger_unfinish_f);
        challenger_avatar_f = (ImageView) findViewById(R.id.challenger_avatar_f);
        challenger_name_s = (TextView) findViewById(R.id.challenger_name_s);
        challenger_finish_s = (TextView) findViewById(R.id.challenger_finish_s);
        challenger_unfinish_s = (TextView) findViewById(R.id.challenger_unfinish_s);
        challenger_avatar_s = (ImageView) findViewById(R.id.challenger_avatar_s);

    }

    private void initData() {
        challenge = getExtraObj1(Challenge.class);
        user = getExtraObj2(User.class);
        // Only timeType 0 sets a title, which reads "complete exercise tasks for N consecutive
        // days" with timeValue as N; for example, 7 gives "连续完成7日运动任务". Any other time type leaves
        // the title from the layout.
        if (challenge.getTimeType() == 0) {
            title.setText(String.format("连续完成%d日运动任务", challenge.getTimeValue()));
        }

        AppData.get_challenge_vs(challenge.getUcId(), user.getUserId(), new Callback<Result<List<User>>>() {
            @Override
            public void success(Result<List<User>> result, Response response) {
                if (result.isSuccess()) {
                    // The first entry of the body fills the "_f" panel. The day counts get 天
                    // ("days") appended, so 5 becomes "5天".
                    challenger_name_f.setText(result.getBody().get(0).getNickname());
                    challenger_finish_f.setText(result.getBody().get(0).getCompleteDay() + "天");
                    challenger_unfinish_f.setText(result.getBody().get(0).getUnfinishedDay() + "天");
                    UI.displayFaceImage(challenger_avatar_f, result.getBody().get(0));

                    // The "_s" panel is filled only when the body has exactly two entries;
                    // otherwise it keeps its layout defaults.
                    if (result.getBody().size() == 2) {
                        challenger_name_s.setText(result.getBody().get(1).getNickname());
                        challenger_finish_s.setText(result.getBody().get(1).getCompleteDay() + "天");
                        challenger_unfinish_s.setText(result.getBody().get(1).getUnfinishedDay() + "天");
                        UI.displayFaceImage(challenger_avatar_s, result.getBody().get(1));
                    }
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                // On failure, UI.error reports the error and both panels keep what they had.
                UI.error(ChallengeVsActivity.this, retrofitError);
            }
        });
    }
}

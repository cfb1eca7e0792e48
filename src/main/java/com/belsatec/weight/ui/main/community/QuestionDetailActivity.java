/*
 * Shows one question's title and answer, filled first from the Question passed in the launching
 * intent and then overwritten with the server's copy once get_question_detail answers. onCreate
 * binds the views in initView before initData fills them, so that order is required. A failed
 * request leaves the passed-in text on screen and reports the error through UI.error.
 */
package com.belsatec.weight.ui.main.community;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.belsatec.weight.AppData;
import com.belsatec.weight.R;
import com.belsatec.weight.model.Result;
import com.belsatec.weight.model.result.Question;
import com.belsatec.weight.ui.base.BaseActivity;
import com.belsatec.weight.utils.UI;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class QuestionDetailActivity extends BaseActivity {

    private final String TAG = getClass().getSimpleName();

    private ViewSwitcher switcher;
    private ImageView iv_back;
    private TextView title;
    private TextView item_title;
    private TextView item_content;

    private Question question;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question_detail);
        initView();
        initData();
    }

    private void initView() {
        switcher = (ViewSwitcher) findViewById(R.id.switcher);
        title = (TextView) findViewById(R.id.title);
        item_title = (TextView) findViewById(R.id.item_title);
        item_content = (TextView) findViewById(R.id.item_content);
        iv_back = (ImageView) findViewById(R.id.iv_back);
        iv_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initData() {
        // The passed Question is used at once for its title, answer and id, so this screen must be
        // started with one as the first extra.
        question = getExtraObj1(Question.class);
        title.setText(question.getTitle());
        item_title.setText(question.getTitle());
        item_content.setText(question.getAnswer());
        // Selects the switcher's first child each time data is loaded.
        switcher.setDisplayedChild(0);
        // The request is keyed by the passed question's id; on success only item_title and
        // item_content are replaced, while the header title keeps the passed-in text.
        AppData.get_question_detail(question.getQuestionId(), new Callback<Result<Question>>() {

            @Override
            public void success(Result<Question> result, Response response) {
                item_title.setText(result.getBody().getTitle());
                item_content.setText(result.getBody().getAnswer());
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                // On failure the text set from the passed question stays as it was.
                UI.error(QuestionDetailActivity.this, retrofitError);
            }

        });
    }
}

/*
 * Composes a text comment, with emoji, on a post passed in the launching intent, optionally as a
 * reply to an existing comment passed as the second extra. The send button rejects empty text,
 * then publishDynamic sends put_comment and closes the screen without waiting. The outcome arrives
 * later as a toast and, on success, as an UpdateUiEvent for the Dynamic page posted on EventBus
 * for other screens to react to. Tapping the text field hides the emoji panel, and the face button
 * shows it and hides the keyboard. The embedded emoji fragment calls onEmojiconClicked and
 * onEmojiconBackspaceClicked to edit the text.
 */
package com.belsatec.weight.ui.main.dynamic;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.rockerhieu.emojicon.EmojiconGridFragment;
import com.rockerhieu.emojicon.EmojiconsFragment;
import com.rockerhieu.emojicon.emoji.Emojicon;
import com.belsatec.weight.AppData;
import com.belsatec.weight.R;
import com.belsatec.weight.bus.UpdateUiEvent;
import com.belsatec.weight.model.Result;
import com.belsatec.weight.model.result.Comment;
import com.belsatec.weight.model.result.Dynamic;
import com.belsatec.weight.model.result.Topic;
import com.belsatec.weight.ui.base.BaseFragmentActivity;
import com.belsatec.weight.utils.StringUtils;
import com.belsatec.weight.utils.UI;

import de.greenrobot.event.EventBus;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class AddCommentDynamicActivity extends BaseFragmentActivity implements View.OnClickListener, EmojiconGridFragment.OnEmojiconClickedListener,
        EmojiconsFragment.OnEmojiconBackspaceClickedListener {

    private final String TAG = getClass().getSimpleName();

    private Button title_btn_left;
    private Button title_btn_right;
    private ImageButton btn_face;

    private EditText content;

    private LinearLayout layout_face;

    private Topic topic;
    private Dynamic dynamic;
    /**
     * The comment being replied to; when none is passed a new empty Comment is made so
     * publishDynamic can read its post and creator ids without a null check.
     */
    private Comment comment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_comment_dynamic);

        initView();
        initData();
    }

    private void initView() {
        title_btn_left = (Button) findViewById(R.id.title_btn_left);
        title_btn_right = (Button) findViewById(R.id.title_btn_right);
        content = (EditText) findViewById(R.id.content);
        btn_face = (ImageButton) findViewById(R.id.btn_face);

        layout_face = (LinearLayout) findViewById(R.id.layout_face);

        title_btn_right.setOnClickListener(this);
        title_btn_left.setOnClickListener(this);
        btn_face.setOnClickListener(this);
        content.setOnClickListener(this);

        // The emoji grid is placed inside layout_face, the panel that the face button shows and a
        // tap on the text hides.
        EmojiconsFragment emojiconsFragment = new EmojiconsFragment();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(R.id.layout_face, emojiconsFragment);
        ft.commit();

        // The text field takes focus as soon as the screen opens.
        content.setFocusable(true);
        content.setFocusableInTouchMode(true);
        content.requestFocus();
    }

    private void initData() {
        dynamic = getExtraObj1(Dynamic.class);
        comment = getExtraObj2(Comment.class);
        if (comment == null) {
            comment = new Comment();
        } else {
            // The reply target is shown only as a hint, so the "@nickname" is not part of the text
            // that gets sent.
            content.setHint("@" + comment.getNickname());
        }
    }

    public void publishDynamic() {
        UI.hideSoftInput(this);
        UI.makeToast(this, "正在发表评论");

        String content = this.content.getText().toString();
        // Sends the post's topic id, the typed text, and the replied-to comment's post id and
        // creator id.
        AppData.put_comment(dynamic.getTopicId(), content, comment.getPostId(), comment.getCreaterId(), new Callback<Result>() {

            @Override
            public void success(Result result, Response response) {
                if (result.isSuccess()) {
                    UI.makeToast(AddCommentDynamicActivity.this, "发表成功");
                    EventBus.getDefault().post(new UpdateUiEvent(UpdateUiEvent.Page.Dynamic));
                } else {
                    UI.makeToast(AddCommentDynamicActivity.this, result.getErrorMsg());
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                UI.error(AddCommentDynamicActivity.this, retrofitError);
            }
        });
        // finish runs right after the request is queued, so the screen closes before any answer;
        // the callbacks still show their toasts with this activity as context.
        finish();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.title_btn_left:
            finish();
            break;
        case R.id.title_btn_right:
            if (StringUtils.isEmpty(content.getText())) {
                UI.MsgBox.show(this, R.string.msg_write_content_empty);
                UI.focus(content);
            } else {
                publishDynamic();
            }
            break;
        case R.id.content:
            // Tapping the text hides the emoji panel so the keyboard can be used.
            layout_face.setVisibility(View.GONE);
            content.setFocusable(true);
            content.setFocusableInTouchMode(true);
            content.requestFocus();
            break;
        case R.id.btn_face:
            layout_face.setVisibility(View.VISIBLE);
            hideInputMethod();
            break;
        }
    }

    private void hideInputMethod() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Closing the keyboard needs the window token of a view in that window, here the text
        // field.
        imm.hideSoftInputFromWindow(content.getWindowToken(), 0);
    }

    @Override
    public void onEmojiconClicked(Emojicon emojicon) {
        // Inserts the chosen emoji into the text field.
        EmojiconsFragment.input(content, emojicon);
    }

    @Override
    public void onEmojiconBackspaceClicked(View v) {
        EmojiconsFragment.backspace(content);
    }

}

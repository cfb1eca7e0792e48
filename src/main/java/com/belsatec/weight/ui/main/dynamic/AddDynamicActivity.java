/*
 * Composes a new post of text with emoji, attached photos from the camera or gallery, and an
 * optional topic shown as a blue "#name#" tag at the start of the text. Pictures come back through
 * onActivityResult, where each is scaled, shown in the images flow layout and recorded at the same
 * index in imagePanels and imageFiles; a long press on a picture removes it from all three. The
 * topic is either fixed by a GroupTopic passed in the intent, which hides the topic button, or
 * chosen through TopicSelectActivity under request 604. publishDynamic strips the tag, sends text,
 * files and topic id through put_dynamic and closes without waiting; success posts an
 * UpdateUiEvent for the Dynamic page.
 */
package com.belsatec.weight.ui.main.dynamic;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.rockerhieu.emojicon.EmojiconGridFragment;
import com.rockerhieu.emojicon.EmojiconsFragment;
import com.rockerhieu.emojicon.emoji.Emojicon;
import com.belsatec.weight.AppData;
import com.belsatec.weight.R;
import com.belsatec.weight.bus.UpdateUiEvent;
import com.belsatec.weight.model.Date;
import com.belsatec.weight.model.Result;
import com.belsatec.weight.model.result.GroupTopic;
import com.belsatec.weight.model.result.Topic;
import com.belsatec.weight.ui.base.BaseFragmentActivity;
import com.belsatec.weight.utils.ImageUtils;
import com.belsatec.weight.utils.StringUtils;
import com.belsatec.weight.utils.UI;
import com.wefika.flowlayout.FlowLayout;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class AddDynamicActivity extends BaseFragmentActivity implements View.OnClickListener, EmojiconGridFragment.OnEmojiconClickedListener,
        EmojiconsFragment.OnEmojiconBackspaceClickedListener {

    private final String TAG = getClass().getSimpleName();

    private Button title_btn_left;
    private Button title_btn_right;
    private Button add_image;
    private ImageButton btn_face;
    private ImageButton btn_images;
    private ImageButton btn_topic;

    private EditText content;
    private FlowLayout images;
    private LinearLayout layout_face;
    private LinearLayout layout_images;

    /**
     * The current topic, null when none applies; its typeName builds the "#name#" tag and its
     * typeId is sent as postTypeId.
     */
    private Topic topic;
    /**
     * Set only from the intent; while it is non-null the topic is sent even if its tag is no
     * longer in the text.
     */
    GroupTopic groupTopic;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_dynamic);

        initView();
        initData();
        // A screen made again while the camera was open still knows the camera file.
        if (savedInstanceState != null) fileName = savedInstanceState.getString("fileName", "");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the pending camera file name when the activity is recreated.
        outState.putString("fileName", fileName);
    }

    private void initView() {
        title_btn_left = (Button) findViewById(R.id.title_btn_left);
        title_btn_right = (Button) findViewById(R.id.title_btn_right);
        content = (EditText) findViewById(R.id.content);
        add_image = (Button) findViewById(R.id.add_image);
        images = (FlowLayout) findViewById(R.id.images);
        btn_face = (ImageButton) findViewById(R.id.btn_face);
        btn_images = (ImageButton) findViewById(R.id.btn_images);
        btn_topic = (ImageButton) findViewById(R.id.btn_topic);

        layout_face = (LinearLayout) findViewById(R.id.layout_face);
        layout_images = (LinearLayout) findViewById(R.id.layout_images);

        add_image.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Kept in a field, and in the saved state, so onActivityResult can find the camera
                // file. The timestamp gives each capture its own name.
                fileName = "camera_" + new Date().getTimestamp() + ".jpg";
                UI.pickPhoto(AddDynamicActivity.this, fileName);
            }
        });

        title_btn_right.setOnClickListener(this);
        title_btn_left.setOnClickListener(this);
        btn_face.setOnClickListener(this);
        btn_images.setOnClickListener(this);
        btn_topic.setOnClickListener(this);
        content.setOnClickListener(this);

        // The emoji grid lives in layout_face, which the face button shows and the other buttons
        // or a tap on the text hide.
        EmojiconsFragment emojiconsFragment = new EmojiconsFragment();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(R.id.layout_face, emojiconsFragment);
        ft.commit();

        content.setFocusable(true);
        content.setFocusableInTouchMode(true);
        content.requestFocus();
    }

    private void initData() {
        groupTopic = getExtraObj1(GroupTopic.class);
        // A passed group fixes the topic: a Topic holding only its type id and name is built, and
        // the topic button is hidden so it cannot be changed.
        if (groupTopic != null) {
            topic = new Topic();
            topic.setTypeId(groupTopic.getTypeId());
            topic.setTypeName(groupTopic.getTypeName());
            btn_topic.setVisibility(View.GONE);
        }
    }

    public void publishDynamic() {
        UI.hideSoftInput(this);
        UI.makeToast(this, R.string.msg_write_publishing);

        String content = this.content.getText().toString();
        // Stays 0 when no topic applies to the post.
        int postTypeId = 0;

        // The topic counts when its tag is in the text, or always when fixed by a group, and
        // replace then removes every copy of the tag. Example: topic "Run" with text "#Run#
        // morning 5k" sends Run's type id and " morning 5k". If the user erased the tag and no
        // group was passed, 0 is sent and the text goes as typed.
        if (topic != null && (content.indexOf("#" + topic.getTypeName() + "#") != -1 || groupTopic != null)) {
            postTypeId = topic.getTypeId();
            content = content.replace("#" + topic.getTypeName() + "#", "");
        }

        // imageFiles is sent in its current order, newest first, since each new picture goes in at
        // index 0.
        AppData.put_dynamic(content, imageFiles, postTypeId, new Callback<Result>() {

            @Override
            public void success(Result result, Response response) {
                if (result.isSuccess()) {
                    UI.makeToast(AddDynamicActivity.this, R.string.msg_write_content_success);
                    EventBus.getDefault().post(new UpdateUiEvent(UpdateUiEvent.Page.Dynamic));
                } else {
                    UI.makeToast(AddDynamicActivity.this, result.getErrorMsg());
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                UI.error(AddDynamicActivity.this, retrofitError);
            }
        });
        // The screen closes as soon as the request is queued; the callbacks report the outcome by
        // toast afterwards.
        finish();
    }

    /**
     * Empty when no camera capture is pending; set by the add-image button, restored from saved
     * state and cleared after each camera or gallery result.
     */
    private String fileName = "";

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            // 601: photo taken with the camera, 602: image picked from the gallery
            if (requestCode == 601 || (data != null && requestCode == 602)) {
                Uri imageUri = null;
                String imagePath = "";
                switch (requestCode) {
                case 601:
                    // With no remembered file name imageUri stays null and the no-picture toast is
                    // shown.
                    if (!StringUtils.isEmpty(fileName)) {
                        imageUri = ImageUtils.getJpegUriFromExternalFilesDir(this, fileName);
                        imagePath = imageUri.getPath();
                    }
                    break;
                case 602:
                    imageUri = data.getData();
                    imagePath = ImageUtils.getAbsoluteImagePath(this, imageUri);
                    break;
                }
                if (imageUri != null) {
                    try {
                        // The picture is swapped for a scaled copy's path; an exception here or
                        // while building the panel ends in the same toast as having no picture.
                        imagePath = com.easemob.util.ImageUtils.getScaledImage(this, imagePath);

                        File imgFile = new File(imagePath);

                        LinearLayout imagePanel = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.activity_add_dynamic_image, null);
                        FlowLayout.LayoutParams params = new FlowLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        imagePanel.setLayoutParams(params);
                        ImageView imageView = (ImageView) imagePanel.findViewById(R.id.image);
                        imagePanel.setOnLongClickListener(imageLongClick);
                        ImageLoader.getInstance().displayImage(Uri.fromFile(imgFile).toString(), imageView);
                        // Inserting at index 0 in the layout and in both lists keeps them aligned,
                        // which the long-press removal relies on.
                        images.addView(imagePanel, 0);
                        imagePanels.add(0, imagePanel);
                        imageFiles.add(0, imgFile);

                        // Hides the add button once 8 pictures are attached: after the eighth, 8 <
                        // 8 is false.
                        add_image.setVisibility(imageFiles.size() < 8 ? View.VISIBLE : View.GONE);

                    } catch (Exception e) {
                        UI.makeToast(AddDynamicActivity.this, "没有选择图片");
                    }
                } else {
                    UI.makeToast(AddDynamicActivity.this, "没有选择图片");
                }
                // Cleared whichever branch ran, so a later result cannot reuse the old camera
                // file.
                fileName = "";
            }
        }
        // Checked for every result, after the picture handling; requests 601 and 602 match no case
        // here.
        switch (requestCode) {
        // 604: topic chosen in TopicSelectActivity
        case 604:
            // A cancelled topic choice leaves the topic and the text unchanged.
            if (RESULT_OK == resultCode) {
                // With no previous topic the tag is empty, and replacing an empty string with an
                // empty string leaves the text unchanged.
                String oldTag = topic == null ? "" : "#" + topic.getTypeName() + "#";
                topic = (Topic) data.getSerializableExtra("data");
                // The old topic's tag is dropped before the new one is put in front; other text
                // stays. Example: with old topic A, "#A# hi #B# go" becomes " hi #B# go".
                String text = content.getText().toString().replace(oldTag, "");
                // Old spans, such as the previous tag's colour, are removed before the text is
                // rebuilt.
                content.getText().clearSpans();
                SpannableString ss = new SpannableString("#" + topic.getTypeName() + "#" + text);
                // The blue span covers the name and its two '#' signs: for "Run" that is 3 + 2 = 5
                // characters, positions 0 to 4.
                ss.setSpan(new ForegroundColorSpan(0xFF0000FF), 0, topic.getTypeName().length() + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                content.setText(ss);
                // Puts the cursor at the end of the rebuilt text.
                content.setSelection(ss.length());
            }
            break;
        }
    }

    /**
     * Parallel to imageFiles: index i in both refers to the same attached picture.
     */
    private List<LinearLayout> imagePanels = new ArrayList<>();
    private List<File> imageFiles = new ArrayList<>();

    /**
     * A long press on an attached picture offers one item that removes it; the panel is found in
     * imagePanels by identity, and the same index is removed from imageFiles.
     */
    private View.OnLongClickListener imageLongClick = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {
            CharSequence[] items = { getString(R.string.remove_image) };
            // The listener is only set on inflated picture panels, so the view is always one of
            // them.
            final LinearLayout imagePanel = (LinearLayout) v;
            AlertDialog.Builder builder = new AlertDialog.Builder(AddDynamicActivity.this).setItems(items, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int item) {
                    if (item == 0) {// 删除
                        for (int i = 0; i < imagePanels.size(); i++) {
                            if (imagePanels.get(i) == imagePanel) {
                                images.removeView(imagePanel);
                                imagePanels.remove(i);
                                imageFiles.remove(i);
                                break;
                            }
                        }
                        // Shown again while fewer than 9 pictures remain; for example, removing
                        // one of 8 leaves 7 and brings the button back.
                        add_image.setVisibility(imageFiles.size() < 9 ? View.VISIBLE : View.GONE);
                    }
                }
            });
            builder.show();
            // Returns false, so the long press is not reported as consumed.
            return false;
        }
    };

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
            } else if (topic != null && content.getText().toString().trim().equals("#" + topic.getTypeName() + "#")) {
                UI.MsgBox.show(this, R.string.msg_write_content_empty);
                UI.focus(content);
            } else {
                publishDynamic();
            }
            break;
        case R.id.content:
            // A tap on the text closes both the emoji and picture panels.
            layout_images.setVisibility(View.GONE);
            layout_face.setVisibility(View.GONE);
            content.setFocusable(true);
            content.setFocusableInTouchMode(true);
            content.requestFocus();
            break;
        case R.id.btn_face:
            layout_face.setVisibility(View.VISIBLE);
            layout_images.setVisibility(View.GONE);
            hideInputMethod();
            break;
        case R.id.btn_images:
            // Shows the picture panel in place of the emoji panel and closes the keyboard.
            layout_images.setVisibility(View.VISIBLE);
            layout_face.setVisibility(View.GONE);
            hideInputMethod();
            break;
        case R.id.btn_topic:
            // The chosen topic comes back in onActivityResult under 604.
            startActivityForResult(new Intent(this, TopicSelectActivity.class), 604);
            break;
        }
    }

    private void hideInputMethod() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(content.getWindowToken(), 0);
    }

    @Override
    public void onEmojiconClicked(Emojicon emojicon) {
        EmojiconsFragment.input(content, emojicon);
    }

    @Override
    public void onEmojiconBackspaceClicked(View v) {
        EmojiconsFragment.backspace(content);
    }

}

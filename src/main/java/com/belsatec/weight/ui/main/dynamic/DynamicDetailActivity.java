/*
 * Shows one community post at the top and its paged comments below, with like and comment actions.
 * The post comes from the launching intent and is bound into a separately inflated header view
 * that is given to DynamicCommentAdapter. Index 0 of items is a placeholder for that header, and
 * comments follow it. Each pull-down asks for comment page 1, which also returns the post itself;
 * dynamic is replaced with it and initData binds the header again. Pull-up appends later pages,
 * and onResume and Dynamic-page UpdateUiEvents trigger a reload.
 */
package com.belsatec.weight.ui.main.dynamic;

import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.makeramen.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.belsatec.weight.AppConfig;
import com.belsatec.weight.AppData;
import com.belsatec.weight.R;
import com.belsatec.weight.adapter.DynamicCommentAdapter;
import com.belsatec.weight.bus.UpdateUiEvent;
import com.belsatec.weight.model.Date;
import com.belsatec.weight.model.Like;
import com.belsatec.weight.model.Result;
import com.belsatec.weight.model.result.Comment;
import com.belsatec.weight.model.result.Dynamic;
import com.belsatec.weight.model.result.DynamicDetail;
import com.belsatec.weight.model.result.User;
import com.belsatec.weight.ui.base.BaseActivity;
import com.belsatec.weight.utils.StringUtils;
import com.belsatec.weight.utils.UI;
import com.wefika.flowlayout.FlowLayout;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class DynamicDetailActivity extends BaseActivity implements
		View.OnClickListener, PullToRefreshBase.OnRefreshListener2<ListView> {
	private final String TAG = getClass().getSimpleName();
	private ImageView title_btn_left;
	private PullToRefreshListView listView;

	private DynamicCommentAdapter adapter;
	/**
	 * Index 0 is a placeholder: a blank Comment before the first load and null after each
	 * pull-down refresh. Comments start at index 1.
	 */
	private List<Comment> items = new ArrayList<Comment>();
	private LinearLayout btn_like;
	private LinearLayout btn_comment;
	// dynamic
	private Dynamic dynamic;
	private RoundedImageView face;
	private TextView nickname;
	private TextView date;
	private TextView content;
	private CheckBox liked;
	private Button comment;
	private FlowLayout thumb_images;
	private ImageView have_comment_arrow;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dynamic_detail);

		initView();
		initData();
		EventBus.getDefault().register(this);
	}

	/**
	 * The header views come from a layout inflated here and passed to the adapter, not from the
	 * activity layout, so their fields must be found through view_content.
	 */
	private void initView() {
		View view_content = LayoutInflater.from(this).inflate(
				R.layout.activity_dynamic_detail_content, null);
		face = (RoundedImageView) view_content.findViewById(R.id.face);
		nickname = (TextView) view_content.findViewById(R.id.nickname);
		content = (TextView) view_content.findViewById(R.id.content);
		thumb_images = (FlowLayout) view_content.findViewById(R.id.images);
		date = (TextView) view_content.findViewById(R.id.date);
		liked = (CheckBox) view_content.findViewById(R.id.liked);
		comment = (Button) view_content.findViewById(R.id.comment);
		have_comment_arrow = (ImageView) view_content
				.findViewById(R.id.have_comment_arrow);

		title_btn_left = (ImageView) findViewById(R.id.title_btn_left);
		title_btn_left.setOnClickListener(this);

		// The intent extra is read only if dynamic is still unset.
		if (dynamic == null) {
			dynamic = getExtraObj1(Dynamic.class);
		}

		listView = (PullToRefreshListView) findViewById(R.id.listview);
		btn_like = (LinearLayout) findViewById(R.id.btn_like);
		btn_comment = (LinearLayout) findViewById(R.id.btn_comment);

		btn_comment.setOnClickListener(this);
		btn_like.setOnClickListener(this);

		// This seeds the placeholder, so items.size() is 1 until comments arrive, which is the
		// state onResume checks.
		items.add(new Comment());// 代表有评论列表

		adapter = new DynamicCommentAdapter(DynamicDetailActivity.this, items,
				dynamic, R.layout.activity_dynamic_detail_comment_listitem,
				view_content);

		// The tag holds the last comment page loaded, starting at 1.
		listView.setTag(1);
		listView.setAdapter(adapter);
		listView.setMode(PullToRefreshBase.Mode.BOTH);
		listView.setOnRefreshListener(this);
		// Any touch ends the refresh indicator, and returning false lets the list keep handling
		// the touch.
		listView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				listView.onRefreshComplete();
				return false;
			}
		});
	}

	private void initData() {
		// Any exception while binding, for example dynamic still null, is printed, and the header
		// keeps whatever was set before it.
		try {
			nickname.setText(dynamic.getNickname());
			face.setOnClickListener(clickNickname);
			nickname.setOnClickListener(clickNickname);

			content.setText(Html.fromHtml(dynamic.getContentText()));
			date.setText(StringUtils.friendly_time(new Date(
					dynamic.getCreateTime(), false).getYyyyMMdd_HHmmssDate()));
			// Any non-zero isLiked shows as checked.
			liked.setChecked(dynamic.getIsLiked() == 0 ? false : true);
			liked.setText(String.valueOf(dynamic.getLikeCount()));
			comment.setText(String.valueOf(dynamic.getReplyCount()));
			// 加载头像
			UI.displayFaceImage(
					face,
					dynamic.getPhoto());

			// initData runs again after every pull-down refresh, so old thumbnails are removed
			// first; otherwise each refresh would add a second set.
			thumb_images.removeAllViews();
			if (dynamic.getAttachment() != null) {
				for (int i = 0; i < dynamic.getAttachment().size(); i++) {
					LinearLayout imagePanel = (LinearLayout) LayoutInflater.from(
							this).inflate(
							R.layout.fragment_community_dynamic_listitem_image,
							null);
					FlowLayout.LayoutParams layoutParams = new FlowLayout.LayoutParams(
							FlowLayout.LayoutParams.WRAP_CONTENT,
							FlowLayout.LayoutParams.WRAP_CONTENT);
					imagePanel.setLayoutParams(layoutParams);

					ImageView img = (ImageView) imagePanel.findViewById(R.id.image);

					// Every thumbnail opens the gallery with the whole post, not only the image
					// tapped.
					img.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							UI.startGallery(DynamicDetailActivity.this, dynamic);
						}
					});

					// Attachment file paths are appended to the API address (the weight.api setting).
					ImageLoader.getInstance().displayImage(
							AppData.URLs.URL_API
									+ dynamic.getAttachment().get(i)
											.getFilePath(), img);
					thumb_images.addView(imagePanel);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads only while the list holds just the placeholder. For example, after a refresh
		// that returned no comments, items is [null] and each return to this screen reloads.
		if (items.size() <= 1) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					listView.setRefreshing(true);
					onPullDownToRefresh(listView);
				}
			}, 500);
		}
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		// Comments are requested by the post's topic id; the like request below uses its post id.
		AppData.get_comment(1, dynamic.getTopicId(),
				new Callback<Result<DynamicDetail>>() {
					@Override
					public void success(Result<DynamicDetail> result,
							Response response) {
						List<Comment> comments = result.getBody().getPostList()
								.getItems();
						// The server's copy of the post replaces the one from the intent, so later
						// like checks and the rebound header use fresh counts and flags.
						dynamic = result.getBody().getTopicPost();
						listView.onRefreshComplete();
						items.clear();
						// The null at index 0 keeps the header slot ahead of the comments.
						items.add(null);
						items.addAll(comments);
						listView.setTag(1);

						// With zero comments, the no_comment view found through adapter.mView is
						// shown and the comment arrow is hidden; otherwise the reverse.
						if (comments.size() == 0) {
							adapter.mView.findViewById(R.id.no_comment)
									.setVisibility(View.VISIBLE);
							have_comment_arrow.setVisibility(View.GONE);
						} else {
							adapter.mView.findViewById(R.id.no_comment)
									.setVisibility(View.GONE);
							have_comment_arrow.setVisibility(View.VISIBLE);

						}

						adapter.notifyDataSetChanged();

						// Binds the header again from the post just received.
						initData();

					}

					@Override
					public void failure(RetrofitError retrofitError) {
						listView.onRefreshComplete();
						UI.error(DynamicDetailActivity.this, retrofitError);
					}
				});
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		// Same paging rule as the feed: from tag 2 this asks for page 3, and the tag moves to 3
		// only if that page has comments.
		final int page = (Integer) listView.getTag();
		AppData.get_comment(page + 1, dynamic.getTopicId(),
				new Callback<Result<DynamicDetail>>() {
					@Override
					public void success(Result<DynamicDetail> result,
							Response response) {
						List<Comment> comments = result.getBody().getPostList()
								.getItems();
						listView.onRefreshComplete();
						items.addAll(comments);
						if (comments.size() > 0)
							listView.setTag(page + 1);
						adapter.notifyDataSetChanged();
					}

					@Override
					public void failure(RetrofitError retrofitError) {
						listView.onRefreshComplete();
						UI.error(DynamicDetailActivity.this, retrofitError);
					}
				});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_btn_left:
			finish();
			break;
		case R.id.btn_comment:
			UI.startDynamicComment(this, dynamic, null);
			break;
		case R.id.btn_like:
			// Checks run in order: already liked shows like_plus, and the user's own post shows
			// like_plus_myself. Either way no request is sent.
			if (dynamic.getIsLiked() == 1) {
				UI.makeToast(this,
						R.string.msg_blog_like_plus);
				return;
			}
			if ((AppConfig.getCurrentUser()).getUserId() == dynamic
					.getCreaterId()) {
				UI.makeToast(this,
						R.string.msg_blog_like_plus_myself);
				return;
			}
			AppData.put_dynamic_like(dynamic.getPostId(),
					new Callback<Like>() {
						@Override
						public void success(Like like, Response response) {
							if (like.isSuccess()) {
								dynamic.setIsLiked(1);
								dynamic.setLikeCount(dynamic.getLikeCount() + 1);
								// The checkbox and count are set directly because they live in the
								// header, which is bound by initData and not by the adapter's
								// rows.
								liked.setChecked(true);
								liked.setText(String.valueOf(dynamic
										.getLikeCount()));
								adapter.notifyDataSetChanged();

								UI.makeToast(
										DynamicDetailActivity.this,
										dynamic.getIsLiked() == 1 ? R.string.msg_blog_like_plus
												: R.string.msg_blog_like_minus);
							} else {
								UI.makeToast(DynamicDetailActivity.this,
										R.string.msg_blog_like_fail);
							}
						}

						@Override
						public void failure(RetrofitError retrofitError) {
							UI.error(DynamicDetailActivity.this, retrofitError);
						}
					});
			break;
		}
	}

	private View.OnClickListener clickNickname = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Builds a User from the post's author fields so the author's space screen can open
			// without another request.
			User user = new User();
			user.setUserId(dynamic.getCreaterId());
			user.setNickname(dynamic.getNickname());
			user.setPhoto(dynamic.getPhoto());

			UI.startSpace(DynamicDetailActivity.this, user);
		}
	};

	/**
	 * Called by EventBus for every UpdateUiEvent; for the Dynamic page it reloads comments and the
	 * post after 500 ms.
	 */
	public void onEvent(UpdateUiEvent event) {
		if (event.getPage() == UpdateUiEvent.Page.Dynamic) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					listView.setRefreshing();
					onPullDownToRefresh(listView);
				}
			}, 500);
		}
	}
}

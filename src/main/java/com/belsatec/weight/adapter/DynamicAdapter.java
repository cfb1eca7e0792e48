/*
 * Renders community posts in a list: avatar, nickname, text with an optional clickable topic
 * prefix, relative time, like and reply counts, a delete control on the current user's own posts,
 * and a flowing set of attachment thumbnails. A null entry at position 0 marks an empty list and
 * gets a placeholder row. The like and delete listeners are set from outside and attached when a
 * row is first inflated; the row position goes into each control's tag so that one shared listener
 * can find the post. Other taps open comment, gallery, topic or user-space screens through UI.
 */
package com.belsatec.weight.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.makeramen.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.belsatec.weight.AppConfig;
import com.belsatec.weight.R;
import com.belsatec.weight.model.Date;
import com.belsatec.weight.model.result.Dynamic;
import com.belsatec.weight.model.result.GroupTopic;
import com.belsatec.weight.model.result.User;
import com.belsatec.weight.ui.TopicSpanWrapper;
import com.belsatec.weight.utils.StringUtils;
import com.belsatec.weight.utils.UI;
import com.wefika.flowlayout.FlowLayout;

import java.util.List;

import net.velnetro.widgets.TextViewFixTouchConsume;

public class DynamicAdapter extends BaseAdapter {
	private final String TAG = getClass().getSimpleName();
	private Context context;
	private LayoutInflater listContainer;
	private List<Dynamic> items;
	/**
	 * Both listeners are attached only when a row view is created, so they must be set before the
	 * list first inflates rows, or those rows never get them.
	 */
	private View.OnClickListener clickLike, clickDelete;

	/**
	 * The context must be an Activity, because the tap handlers cast it to one.
	 */
	public DynamicAdapter(Context context, List<Dynamic> data) {
		this.context = context;
		this.listContainer = LayoutInflater.from(this.context);
		this.items = data;
	}

	public void setOnClickLikeListener(View.OnClickListener clickLike) {
		this.clickLike = clickLike;
	}

	public void setClickDelete(View.OnClickListener clickDelete) {
		this.clickDelete = clickDelete;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Dynamic getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private View.OnClickListener clickUser = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int item = (int) v.getTag();
		}
	};

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Only position 0 is checked for the null marker. The placeholder carries no ListItemView
		// tag, so if it comes back as convertView it is not reused and a normal row is inflated
		// instead.
		if (position == 0) {// 无内容数据标志
			if (items.get(position) == null) {
				return listContainer.inflate(R.layout.no_data, null);
			}
		}
		ListItemView holder = null;
		if (convertView != null) {
			holder = (ListItemView) convertView.getTag();
		}
		if (convertView == null || holder == null) {
			convertView = listContainer.inflate(R.layout.fragment_community_dynamic_listitem, null);
			holder = new ListItemView();
			holder.face = (RoundedImageView) convertView.findViewById(R.id.face);
			holder.nickname = (TextView) convertView.findViewById(R.id.nickname);
			holder.content = (TextView) convertView.findViewById(R.id.content);
			holder.btn_del = (LinearLayout) convertView.findViewById(R.id.btn_delete);
			holder.date = (TextView) convertView.findViewById(R.id.tv_blog_listitem_date);
			holder.liked = (CheckBox) convertView.findViewById(R.id.cb_blog_listitem_liked);
			holder.comment = (TextView) convertView.findViewById(R.id.item_comment);
			holder.item_line = (View) convertView.findViewById(R.id.item_line);

			holder.thumb_images = (FlowLayout) convertView.findViewById(R.id.images);

			holder.btn_comment = (LinearLayout) convertView.findViewById(R.id.btn_comment);

			holder.face.setOnClickListener(clickUser);
			holder.nickname.setOnClickListener(clickUser);
			if (clickLike != null) {
				holder.liked.setOnClickListener(clickLike);
			}
			if (clickDelete != null) {
				holder.btn_del.setOnClickListener(clickDelete);
			}
			convertView.setTag(holder);
		}
		final Dynamic dynamic = items.get(position);
		// Positions are written into the tags on every bind, because recycled rows change position
		// and the shared listeners read the position from there.
		holder.face.setTag(position);
		holder.nickname.setTag(position);
		holder.nickname.setText(dynamic.getNickname());

		// Type ids 0 and 10 show the plain text. Any other type gets a '#name# ' prefix, and
		// tapping that prefix passes a GroupTopic built from the post's type id and name to
		// UI.startDynamic.
		if (dynamic.getPostTypeId() == 0 || dynamic.getPostTypeId() == 10) {
			holder.content.setText(dynamic.getContentText());
		} else {
			String str = "#" + dynamic.getTypeName() + "# " + dynamic.getContentText();
			SpannableString spannable = new SpannableString(str);
			TopicSpanWrapper clickableSpan = new TopicSpanWrapper(context, holder.content) {

				@Override
				public void onClick(View widget) {
					GroupTopic topic = new GroupTopic();
					topic.setTypeId(dynamic.getPostTypeId());
					topic.setTypeName(dynamic.getTypeName());
					UI.startDynamic((Activity) DynamicAdapter.this.context, topic);
				}
			};
			// The span ends at the name length plus 2 so that it covers both '#' marks: for type
			// name 'run' the text is '#run# hi', and the span covers indices 0 to 5, i.e. '#run#'.
			spannable.setSpan(clickableSpan, 0, dynamic.getTypeName().length() + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			holder.content.setText(spannable);
		}

		// A link movement method is needed for the span to receive clicks.
		holder.content.setMovementMethod(TextViewFixTouchConsume.LocalLinkMovementMethod.getInstance());
		holder.date.setText(StringUtils.friendly_time(new Date((dynamic.getCreateTime()), false).getYyyyMMdd_HHmmssDate()));

		// A non-zero isLiked checks the box and makes it unclickable, so a post already liked
		// cannot be liked again from here; zero leaves it unchecked and clickable.
		holder.liked.setChecked(dynamic.getIsLiked() == 0 ? false : true);
		holder.liked.setClickable(dynamic.getIsLiked() == 0 ? true : false);
		holder.liked.setText(String.valueOf(dynamic.getLikeCount()));
		holder.comment.setText(String.valueOf(dynamic.getReplyCount()));
		holder.liked.setTag(position);
		holder.btn_del.setTag(position);

		// The delete control and its divider appear only when the post's creator id equals the
		// current user's id.
		if (AppConfig.getCurrentUser().getUserId() == dynamic.getCreaterId()) {
			holder.btn_del.setVisibility(View.VISIBLE);
			holder.item_line.setVisibility(View.VISIBLE);
		} else {
			holder.btn_del.setVisibility(View.GONE);
			holder.item_line.setVisibility(View.GONE);
		}

		UI.displayFaceImage(holder.face, dynamic.getPhoto());// 头像

		// Thumbnails are removed first because a recycled row still holds the previous post's
		// images; a null attachment list leaves the area empty.
		holder.thumb_images.removeAllViews();
		if (dynamic.getAttachment() != null) {
			for (int i = 0; i < dynamic.getAttachment().size(); i++) {
				LinearLayout imagePanel = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.fragment_community_dynamic_listitem_image, null);
				FlowLayout.LayoutParams params = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT, FlowLayout.LayoutParams.WRAP_CONTENT);
				imagePanel.setLayoutParams(params);
				ImageView imageView = (ImageView) imagePanel.findViewById(R.id.image);
				// Tapping any thumbnail opens the gallery for the whole post, not for that image's
				// index.
				imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						UI.startGallery((Activity) context, dynamic);
					}
				});
				// Each attachment's file path is appended to the API address (the weight.api setting).
				ImageLoader.getInstance().displayImage(com.belsatec.weight.AppData.URLs.URL_API + dynamic.getAttachment().get(i).getFilePath(), imageView);// 图片
				holder.thumb_images.addView(imagePanel);
			}
		}

		// This listener is rebound on every bind because it captures the current post.
		holder.btn_comment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UI.startDynamicComment((Activity) context, dynamic, null);
			}
		});

		// This replaces the clickUser listener attached to the face at inflation: the avatar opens
		// the creator's space, with id, nickname and photo copied into a new User. The nickname
		// keeps clickUser.
		holder.face.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				User user = new User();
				user.setUserId(dynamic.getCreaterId());
				user.setNickname(dynamic.getNickname());
				user.setPhoto(dynamic.getPhoto());
				UI.startSpace((Activity) context, user);
			}
		});
		return convertView;
	}

	static class ListItemView {
		TextView nickname;
		TextView content;
		RoundedImageView face;
		LinearLayout btn_comment;
		LinearLayout btn_del;
		TextView date;
		CheckBox liked;
		TextView comment;
		View item_line;

		FlowLayout thumb_images;
	}
}

/*
 * Feeds the comment list of one dynamic post. Position 0 always returns the header view given to
 * the constructor, and each later position shows the Comment at the same index in the list, so the
 * list's first entry is never drawn as a comment. Comment rows are inflated once and reused
 * through a ListItemView tag. Each bind fills in the author, the reply-aware text, a relative time
 * and a floor number, and sets click handlers that open the reply screen or the author's space.
 */
package com.belsatec.weight.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.makeramen.RoundedImageView;
import com.belsatec.weight.AppConfig;
import com.belsatec.weight.R;
import com.belsatec.weight.model.Date;
import com.belsatec.weight.model.result.Comment;
import com.belsatec.weight.model.result.Dynamic;
import com.belsatec.weight.model.result.User;
import com.belsatec.weight.ui.TopicSpanWrapper;
import com.belsatec.weight.utils.StringUtils;
import com.belsatec.weight.utils.UI;

import java.util.List;

public class DynamicCommentAdapter extends BaseAdapter {

	private final String TAG = getClass().getSimpleName();

	private LayoutInflater listContainer; // 视图容器
	private int mResourceId;// 资源ID
	private List<Comment> mItems;
	private Context context;
	/**
	 * Header view, returned as-is for position 0 and never bound to a comment.
	 */
	public View mView;

	/**
	 * Post passed to UI.startDynamicComment when a row's reply button is tapped.
	 */
	private Dynamic dynamic;

	/**
	 * 实例化Adapter
	 * */
	public DynamicCommentAdapter(Context context, List<Comment> data,
			Dynamic dynamic, int resource, View view) {
		// The context must be an Activity, because the click handlers below cast it to Activity
		// when they open screens.
		this.context = context;
		listContainer = LayoutInflater.from(this.context); // 创建视图容器并设置上下文
		mResourceId = resource;
		mItems = data;
		mView = view;
		this.dynamic = dynamic;
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Comment getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// 第一项显示传入的头部视图
		if (position == 0) {
			// Returned without binding, so mItems.get(0) is never shown, while getCount still
			// counts it; that keeps comment index i on list position i.
			return mView;
		}
		// 自定义视图
		ListItemView listItemView = null;
		if (convertView == null) {
			listItemView = null;
		} else {
			// A recycled view whose tag is null leaves listItemView null, which forces the fresh
			// inflate below.
			listItemView = (ListItemView) convertView.getTag(); // 取出ListItemView
		}

		// 如果缓存convertView为空，则需要创建ListItemView
		if (convertView == null || listItemView == null) {
			// 获取列表项布局的视图
			convertView = listContainer.inflate(mResourceId, null);
			listItemView = new ListItemView();
			// 获取控件对象
			listItemView.face = (RoundedImageView) convertView
					.findViewById(R.id.face);
			listItemView.nickname = (TextView) convertView
					.findViewById(R.id.nickname);
			listItemView.content = (TextView) convertView
					.findViewById(R.id.content);
			listItemView.date = (TextView) convertView.findViewById(R.id.date);
			listItemView.floor = (TextView) convertView.findViewById(R.id.floor);
			listItemView.comment = (Button) convertView.findViewById(R.id.comment);
			// 设置控件集到convertView
			convertView.setTag(listItemView);
		}

		final Comment comment = mItems.get(position);

		// 设置文字和图片
		listItemView.face.setTag(comment);
		listItemView.nickname.setText(comment.getNickname());
		// A non-zero reply user id marks a reply. The text becomes "@" + reply nickname + " " +
		// content, and the span covers only the "@name" prefix: with nickname "Ann" it spans
		// characters 0 to 4, which is "@Ann".
		if (comment.getReplyUserId() != 0) {
			SpannableString spanStr = new SpannableString("@"
					+ comment.getReplyNickname() + " "
					+ comment.getContentText());
			TopicSpanWrapper clickableSpan = new TopicSpanWrapper(context,
					listItemView.content) {
				@Override
				public void onClick(View widget) {

				}
			};
			spanStr.setSpan(clickableSpan, 0,
					comment.getReplyNickname().length() + 1,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			listItemView.content.setText(spanStr);
		}else{
			listItemView.content.setText(comment.getContentText());
		}
		listItemView.date.setText(StringUtils.friendly_time(new Date(comment
				.getCreateTime(), false).getYyyyMMdd_HHmmssDate()));
		// The floor label is the list position itself, so the first comment after the header reads
		// 1楼.
		listItemView.floor.setText(String.format("%d楼",position));

		// The nickname keeps this listener. The avatar's copy is replaced by the profile listener
		// set further down.
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		};

		listItemView.face.setOnClickListener(listener);
		listItemView.nickname.setOnClickListener(listener);
		// The reply button is hidden on the current user's own comments and shown on all others.
		// Both branches are needed because a recycled row keeps the visibility of the row it
		// showed before.
		if(AppConfig.getCurrentUser().getUserId() == comment.getCreaterId()){
			listItemView.comment.setVisibility(View.GONE);
		}else{
			listItemView.comment.setVisibility(View.VISIBLE);
		}
		listItemView.comment.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				UI.startDynamicComment((Activity) context, dynamic, comment);	
			}
		});

		// Builds a User from the comment author's id, nickname and photo, and opens that author's
		// space with it.
		listItemView.face.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				User user = new User();
				user.setUserId(comment.getCreaterId());
				user.setNickname(comment.getNickname());
				user.setPhoto(comment.getPhoto());
				UI.startSpace((Activity) context, user);
			}
		});
		// 用户头像
		UI.displayFaceImage(listItemView.face, comment.getPhoto());

		return convertView;
	}

	static class ListItemView { // 自定义控件集合
		RoundedImageView face;
		TextView nickname;
		TextView content;
		TextView date;
		TextView floor;
		Button comment;
	}

	public Context getContext() {
		return context;
	}

	/**
	 * Click handlers cast this context to Activity. The inflater was built from the constructor's
	 * context and does not follow this change.
	 */
	public void setContext(Context context) {
		this.context = context;
	}

}

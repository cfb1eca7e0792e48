/*
 * Reads the user id and starting tab from the extras UI.startFriend sets, builds the type 0 and
 * type 1 FriendFragment pages, and selects the requested page on the pager that showPages returns.
 */
package com.belsatec.weight.ui.usercenter.friend;

import android.os.Bundle;

import com.belsatec.weight.R;
import com.belsatec.weight.ui.base.BaseFragmentActivity;
import com.belsatec.weight.ui.usercenter.friend.fragment.FriendFragment;

/**
 * 关注/粉丝: the follows and the fans of the user in extra_obj1 as two tabs, opened on the tab
 * that extra_obj2 names (0 follows, 1 fans).
 */
public class FriendActivity extends BaseFragmentActivity {
	private final String TAG = getClass().getSimpleName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// UI.startFriend boxes both values as Integer, so both extras are present when the screen
		// is opened through it.
		int userId = getExtraObj1(Integer.class);
		showPages(R.string.screens_friend_title, R.array.screens_friend_tabs,
				new FriendFragment(userId, 0), new FriendFragment(userId, 1)).setCurrentItem(getExtraObj2(Integer.class));
	}
}

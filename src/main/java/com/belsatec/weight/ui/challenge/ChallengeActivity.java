/*
 * Challenge hub screen. showPages builds the two tabs and the shared pager layout. This screen
 * then makes that layout's create and invite buttons visible and routes their taps to the two
 * follow-up screens.
 */
package com.belsatec.weight.ui.challenge;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.belsatec.weight.R;
import com.belsatec.weight.ui.base.BaseFragmentActivity;

/**
 * 挑战: running and ended challenges as two tabs, with buttons to create a challenge and to see
 * the invitations received.
 */
public class ChallengeActivity extends BaseFragmentActivity implements View.OnClickListener {
	private final String TAG = getClass().getSimpleName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showPages(R.string.screens_challenge_title, R.array.screens_challenge_tabs,
				new ChallengeListFragment(ChallengeListFragment.TYPE_RUNNING), new ChallengeListFragment(ChallengeListFragment.TYPE_OVER));
		// Looked up only after showPages, because these buttons exist only once its layout has
		// been set.
		findViewById(R.id.btn_create).setVisibility(View.VISIBLE);
		findViewById(R.id.btn_create).setOnClickListener(this);
		findViewById(R.id.btn_invite).setVisibility(View.VISIBLE);
		findViewById(R.id.btn_invite).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_create:
			startActivity(new Intent(this, ChallengeCreateActivity.class));
			break;
		case R.id.btn_invite:
			startActivity(new Intent(this, ChallengeInviteActivity.class));
			break;
		default:
			break;
		}
	}
}

/*
 * Shows the friend tab with two rows. The friend-circle row logs an analytics event and opens the
 * dynamic feed with a null topic, while the community tab passes a topic. The challenge row opens
 * the challenge screen.
 */
package com.belsatec.weight.ui.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.belsatec.weight.R;
import com.belsatec.weight.ui.base.BaseFragment;
import com.belsatec.weight.utils.UI;
import com.umeng.analytics.MobclickAgent;

/**
 * 好友圈
 *
 */
public class MainFriendFragment extends BaseFragment {
    private final String TAG = this.getClass().getSimpleName();

    RelativeLayout rl_friend, rl_challenge;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated without a parent, and its listeners are set before it is returned.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_friend, null);
        initView(view);
        initData();
        return view;
    }

    private void initView(View v) {
        rl_friend = (RelativeLayout) v.findViewById(R.id.rl_friend);
        rl_challenge = (RelativeLayout) v.findViewById(R.id.rl_challenge);

        rl_friend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(getActivity(), "friend_Circle");
                UI.startDynamic(getActivity(), null);
            }
        });

        rl_challenge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UI.startChallenge(getActivity());
            }
        });
    }

    private void initData() {

    }


}

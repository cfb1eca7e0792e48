/*
 * Builds the community tab. The ranking and FAQ buttons open their screens, and a menu of topic
 * groups is drawn from the cached list, then drawn again from the server's list. Each group is a
 * title row followed by its child topic rows. Tapping a child logs an analytics event and opens
 * that topic's feed through UI.startDynamic. A successful server reply also replaces the cache
 * that the next start reads.
 */
package com.belsatec.weight.ui.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belsatec.weight.AppConfig;
import com.belsatec.weight.AppData;
import com.belsatec.weight.R;
import com.belsatec.weight.model.Result;
import com.belsatec.weight.model.result.GroupTopic;
import com.belsatec.weight.ui.base.BaseFragment;
import com.belsatec.weight.utils.UI;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * 社区
 */
public class MainCommunityFragment extends BaseFragment {
    private final String TAG = this.getClass().getSimpleName();

    Button rank, cases, faq;

    private LinearLayout ll_menu;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are found and listeners set before initData runs, since setTopic writes into
        // ll_menu.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_community, null);
        initView(view);
        initData();

        return view;

    }


    private void initView(View view) {
        rank = (Button) view.findViewById(R.id.rank);
        cases = (Button) view.findViewById(R.id.cases);
        faq = (Button) view.findViewById(R.id.faq);

        ll_menu = (LinearLayout) view.findViewById(R.id.ll_menu);


        rank.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MobclickAgent.onEvent(getActivity(), "daren");
                UI.startRanking(getActivity());
            }
        });

        faq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MobclickAgent.onEvent(getActivity(), "qa");
                UI.startQuestion(getActivity());
            }
        });
    }

    private void initData() {
        // Cached topics draw the menu at once. A successful server reply stores the new list and
        // redraws the menu. A failed or unsuccessful reply leaves what the cache drew, or an empty
        // menu when nothing was cached.
        List<GroupTopic> list = AppConfig.getTopics();
        if (list != null) {
            setTopic(list);
        }

        AppData.get_group_topics(new Callback<Result<List<GroupTopic>>>() {
            @Override
            public void success(Result<List<GroupTopic>> data, Response response) {
                if (data.isSuccess()) {
                    AppConfig.setTopics(data.getBody());
                    setTopic(data.getBody());
                }
            }

            @Override
            public void failure(RetrofitError error) {

            }
        });
    }

    private void setTopic(List<GroupTopic> list) {
        // Clears the menu first, so drawing from the cache and then from the server does not
        // duplicate rows. Each group title is followed by its child rows. Rows take the menu's
        // context, which stays when a late reply comes after the fragment has left its screen.
        ll_menu.removeAllViews();
        for (int i = 0; i < list.size(); i++) {

            View v = LayoutInflater.from(ll_menu.getContext()).inflate(R.layout.fragment_community_group_listitem, null);

            final GroupTopic group = list.get(i);
            TextView title = (TextView) v.findViewById(R.id.item_title);
            title.setText(group.getTypeName());
            ll_menu.addView(v);

            // A group with no child list shows only its title row, which has no click listener.
            if (group.getChildrenType() != null) {

                for (int k = 0; k < group.getChildrenType().size(); k++) {
                    final View subItem = LayoutInflater.from(ll_menu.getContext()).inflate(R.layout.fragment_community_group_sub_listitem, null);
                    // Hides the divider under the last child of every group except the final
                    // group. For example, with two groups of three children, only the first
                    // group's third row loses its line, and the very last row keeps its line.
                    if ((k + 1) == group.getChildrenType().size()) {
                        if ((i + 1) != list.size()) {
                            View line = subItem.findViewById(R.id.item_line);
                            line.setVisibility(View.GONE);
                        }
                    }
                    TextView sub_title = (TextView) subItem.findViewById(R.id.item_title);
                    sub_title.setText(group.getChildrenType().get(k).getTypeName());
                    ll_menu.addView(subItem);
                    final GroupTopic data = group.getChildrenType().get(k);
                    subItem.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Four topic names map to fixed event IDs; any other topic uses its
                            // type ID, so ID 12 gives "topic_12".
                            String eventId = "topic_" + data.getTypeId();
                            if ("跑步".equals(data.getTypeName())) {
                                eventId = "run";
                            } else if ("瑜伽".equals(data.getTypeName())) {
                                eventId = "yoga";
                            } else if ("日常饮食".equals(data.getTypeName())) {
                                eventId = "day_food";
                            } else if ("方案餐单".equals(data.getTypeName())) {
                                eventId = "food_plan";
                            }
                            MobclickAgent.onEvent(getActivity(), eventId);
                            UI.startDynamic(getActivity(), data);
                        }
                    });
                }
            }
        }

    }


}

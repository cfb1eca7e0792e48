/*
 * Shows a paged feed of community posts, either all posts or those of one topic type, and lets the
 * user open, like or delete a post. The list's tag holds the last page loaded: pull-down asks the
 * server for page 1 and rebuilds items, and pull-up asks for the next page and appends to items.
 * For the all-posts view, rows cached in the local Dynamic table are shown first, then a server
 * refresh starts 500 ms after creation. The same delayed refresh runs whenever an UpdateUiEvent
 * for the Dynamic page arrives on the EventBus. Like and delete handlers read the row index from
 * the tapped view's tag and change the shared items list, then notify the adapter.
 */
package com.belsatec.weight.ui.main.dynamic;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.belsatec.weight.AppConfig;
import com.belsatec.weight.AppData;
import com.belsatec.weight.R;
import com.belsatec.weight.adapter.DynamicAdapter;
import com.belsatec.weight.bus.UpdateUiEvent;
import com.belsatec.weight.model.Like;
import com.belsatec.weight.model.Result;
import com.belsatec.weight.model.result.BasePageModel;
import com.belsatec.weight.model.result.Dynamic;
import com.belsatec.weight.model.result.GroupTopic;
import com.belsatec.weight.ui.base.BaseActivity;
import com.belsatec.weight.utils.UI;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * 社区单类动态
 * GroupTopic
 */
public class CommunityDynamicActivity extends BaseActivity implements
        AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener2<ListView> {
    private final String TAG = getClass().getSimpleName();
    private TextView title;
    private ImageView iv_back;
    private ImageView iv_edit;
    private ImageView iv_search;

    private PullToRefreshListView listView;
    private DynamicAdapter adapter;
    /**
     * The same list instance is handed to DynamicAdapter, so every change to it is followed by
     * adapter.notifyDataSetChanged(); after an empty refresh it holds a single null placeholder
     * row.
     */
    private List<Dynamic> items = new ArrayList<Dynamic>();
    GroupTopic groupTopic;
    /**
     * Type filter sent with every page request; 0 means no topic was passed, and it also selects
     * the local cache in initData.
     */
    private int postTypeId = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_community_dynamic);

        // initView must run first because initData reads postTypeId and listView, which initView
        // sets.
        initView();
        initData();
        // Registration lets EventBus deliver UpdateUiEvent to the onEvent method below.
        EventBus.getDefault().register(this);
    }

    private void initView() {
        title = (TextView) findViewById(R.id.title);
        iv_back = (ImageView) findViewById(R.id.iv_back);
        iv_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        iv_back = (ImageView) findViewById(R.id.iv_back);
        iv_edit = (ImageView) findViewById(R.id.iv_edit);
        iv_search = (ImageView) findViewById(R.id.iv_search);
        listView = (PullToRefreshListView) findViewById(R.id.listview);


        iv_edit.setOnClickListener(clickAdd);
        iv_search.setOnClickListener(clickAddFriend);

        // A null result gives the generic title and postTypeId 0; otherwise the topic's name and
        // type id drive the title and the server filter.
        groupTopic = getExtraObj1(GroupTopic.class);
        if (groupTopic == null) {
            title.setText("动态");
            postTypeId = 0;
        } else {
            title.setText(groupTopic.getTypeName());
            postTypeId = groupTopic.getTypeId();
        }


        adapter = new DynamicAdapter(this, items);
        adapter.setOnClickLikeListener(clickLiked);
        adapter.setClickDelete(clickDelete);
        // The tag stores the last page loaded, starting at 1, and the two refresh callbacks read
        // and advance it.
        listView.setTag(1);
        // BOTH enables pull-down and pull-up, which the OnRefreshListener2 set below routes to
        // onPullDownToRefresh and onPullUpToRefresh.
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnRefreshListener(this);
        // Every touch on the list ends any showing refresh indicator, and returning false lets the
        // list still scroll and handle item clicks.
        listView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                listView.onRefreshComplete();
                return false;
            }
        });
    }

    private void initData() {
        // Runs only when nothing is loaded yet, so cached rows are never added twice.
        if (items.isEmpty()) {
            // postTypeId 为 0 时读取本地缓存表数据
            if (postTypeId == 0) {
                // addAll runs after the fix() loop, so an exception from the query or from fix()
                // leaves items unchanged.
                try {
                    List<Dynamic> dynamics = new Select().from(Dynamic.class)
                            .execute();
                    if (dynamics != null && dynamics.size() > 0) {
                        for (Dynamic d : dynamics) {
                            d.fix();
                        }
                        items.addAll(dynamics);
                    }
                } catch (Exception e) {
                }
            }
            // setRefreshing() shows the indicator and onPullDownToRefresh loads page 1 from the
            // server 500 ms after start. Any cached rows are replaced by the result.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    listView.setRefreshing();
                    onPullDownToRefresh(listView);
                }
            }, 500);

        }
    }

    /**
     * List positions are one higher than indexes in items, so position - 1 maps back. For example,
     * a tap at position 3 opens items.get(2), and the null placeholder row opens nothing.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        if (items.get(position - 1) == null)
            return;
        Dynamic dynamic = items.get(position - 1);
        UI.startDynamicDetail(this, dynamic);
    }


    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        AppData.get_dynamics(1, postTypeId,
                new Callback<Result<BasePageModel<Dynamic>>>() {
                    @Override
                    public void success(
                            Result<BasePageModel<Dynamic>> result,
                            Response response) {
                        // On a failed result the refresh indicator is cleared and
                        // UI.isCheckLoginInvalid handles the result; items and the page tag are
                        // kept.
                        if (result.isSuccess()) {
                            List<Dynamic> blogs = result.getBody().getItems();
                            listView.onRefreshComplete();
                            // A fresh load resets paging, so the next pull-up asks for page 2.
                            listView.setTag(1);
                            items.clear();
                            items.addAll(blogs);
                            // An empty first page leaves one null entry as a placeholder row,
                            // which onItemClick ignores.
                            if (blogs.size() == 0)
                                items.add(null);
                            adapter.notifyDataSetChanged();
                        } else {
                            listView.onRefreshComplete();
                            UI.isCheckLoginInvalid(
                                    CommunityDynamicActivity.this, result);
                        }
                    }

                    @Override
                    public void failure(RetrofitError retrofitError) {
                        listView.onRefreshComplete();
                        UI.error(CommunityDynamicActivity.this, retrofitError);
                    }
                });
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        // The page tag is final so the callback can use it. For example, with tag 3 this requests
        // page 4; if page 4 has items the tag becomes 4, and if it is empty the tag stays 3 and
        // the next pull-up asks for page 4 again.
        final int page = (Integer) listView.getTag();
        AppData.get_dynamics(page + 1, postTypeId,
                new Callback<Result<BasePageModel<Dynamic>>>() {
                    @Override
                    public void success(
                            Result<BasePageModel<Dynamic>> result,
                            Response response) {
                        if (result.isSuccess()) {
                            List<Dynamic> blogs = result.getBody().getItems();
                            listView.onRefreshComplete();
                            // New rows are appended after the current ones; the list is not
                            // cleared, unlike a pull-down refresh.
                            items.addAll(blogs);
                            if (blogs.size() > 0)
                                listView.setTag(page + 1);
                            adapter.notifyDataSetChanged();
                        } else {
                            listView.onRefreshComplete();
                            UI.isCheckLoginInvalid(
                                    CommunityDynamicActivity.this, result);
                        }
                    }

                    @Override
                    public void failure(RetrofitError retrofitError) {
                        listView.onRefreshComplete();
                        UI.error(CommunityDynamicActivity.this, retrofitError);
                    }
                });
    }

    // ----------------------------adapter click handler---------------------------------------------

    /**
     * 删除点击
     */
    private View.OnClickListener clickDelete = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The adapter's delete view carries the index into items directly, with no header
            // offset. The index and topic id are captured now and used again after the dialog and
            // network round trip.
            final int position = (Integer) v.getTag();
            final int id = items.get(position).getTopicId();
            // Nothing is sent to the server unless the user confirms the dialog.
            UI.MsgBox.show(CommunityDynamicActivity.this, "是否删除此条？",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            AppData.del_dynamic(id,
                                    new Callback<Result<String>>() {
                                        @Override
                                        public void success(
                                                Result<String> result,
                                                Response response) {
                                            if (result.isSuccess()) {
                                                // Removes by the index captured at tap time, then
                                                // redraws the list.
                                                items.remove(position);
                                                adapter.notifyDataSetChanged();
                                            } else {
                                                // The delete-failed toast is shown only when
                                                // UI.isCheckLoginInvalid returns false for this
                                                // result.
                                                if (!UI.isCheckLoginInvalid(
                                                        CommunityDynamicActivity.this,
                                                        result))
                                                    UI.makeToast(
                                                            CommunityDynamicActivity.this,
                                                            R.string.msg_daily_weight_delete_fail);
                                            }

                                        }

                                        @Override
                                        public void failure(
                                                RetrofitError retrofitError) {
                                            UI.error(
                                                    CommunityDynamicActivity.this,
                                                    retrofitError);
                                        }
                                    });
                        }
                    }, null);
        }
    };
    //点赞
    private View.OnClickListener clickLiked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The like view's tag is also a direct index into items, and the post id, not the
            // topic id, identifies the post to like.
            final int position = (Integer) v.getTag();
            final int id = items.get(position).getPostId();
            // Already-liked posts and the user's own posts are refused locally with the like_plus
            // toast and no request is made.
            if (items.get(position).getIsLiked() == 1
                    || AppConfig.getCurrentUser().getUserId() == items
                    .get(position).getCreaterId()) {
                UI.makeToast(CommunityDynamicActivity.this,
                        R.string.msg_blog_like_plus);
                return;
            }
            AppData.put_dynamic_like(id, new Callback<Like>() {
                @Override
                public void success(Like like, Response response) {
                    if (like.isSuccess()) {
                        // The row is updated locally rather than refetched. For example, a post
                        // with 4 likes shows 5 and its liked flag becomes 1.
                        items.get(position).setIsLiked(1);
                        items.get(position).setLikeCount(
                                items.get(position).getLikeCount() + 1);
                        adapter.notifyDataSetChanged();
                        // Because isLiked was set to 1 just above, this choice yields
                        // msg_blog_like_plus.
                        UI.makeToast(CommunityDynamicActivity.this, items
                                .get(position).getIsLiked() == 1 ? R.string.msg_blog_like_plus
                                : R.string.msg_blog_like_minus);
                    } else {
                        UI.makeToast(CommunityDynamicActivity.this,
                                R.string.msg_blog_like_fail);
                    }
                }

                @Override
                public void failure(RetrofitError retrofitError) {
                    UI.error(CommunityDynamicActivity.this, retrofitError);
                }
            });
        }
    };


    /**
     * 添加
     */
    private View.OnClickListener clickAdd = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Logs a "pub_message" analytics event, then opens the add-post screen with the
            // current topic, which may be null.
            MobclickAgent.onEvent(CommunityDynamicActivity.this, "pub_message");
            UI.startAddDynamic(CommunityDynamicActivity.this, groupTopic);
        }
    };
    /**
     * 添加好友
     */
    private View.OnClickListener clickAddFriend = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            UI.startAddFriend(CommunityDynamicActivity.this);
        }
    };

    /**
     * EventBus calls this handler by name for each posted UpdateUiEvent; only events for the
     * Dynamic page start a reload.
     */
    public void onEvent(UpdateUiEvent event) {
        if (event.getPage() == UpdateUiEvent.Page.Dynamic) {
            // Waits 500 ms, then shows the refresh indicator and loads page 1 again, the same
            // sequence initData uses.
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

/*
 * Shows a pull-to-refresh list of challenges of one type, running or over, and reloads it from
 * AppData.get_challenges on each refresh. When a refresh returns no challenges, the list is hidden
 * and an empty-state view takes its place: the step image for the running type, the no-data text
 * for the over type. A Timer fires every second and posts to a Handler, which calls
 * adapter.addSencond(-1) on that handler's thread. The EventBus registration and the timer are
 * started in onCreateView and ended in onDestroyView. An UpdateUiEvent for the Challenge page
 * reloads a running list after 500 ms, and a tap on a row opens that challenge's detail screen.
 */
package com.belsatec.weight.ui.challenge;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.belsatec.weight.AppData;
import com.belsatec.weight.R;
import com.belsatec.weight.adapter.ChallengeAdapter;
import com.belsatec.weight.bus.UpdateUiEvent;
import com.belsatec.weight.model.Result;
import com.belsatec.weight.model.result.Challenge;
import com.belsatec.weight.ui.base.BaseFragment;
import com.belsatec.weight.utils.UI;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ChallengeListFragment extends BaseFragment implements
        PullToRefreshBase.OnRefreshListener<ListView>,
        AdapterView.OnItemClickListener {
    private final String TAG = getClass().getSimpleName();

    /**
     * These values are sent as the request type and also decide which empty-state view appears: 1
     * shows the step image, 2 shows the no-history text.
     */
    public static final int TYPE_RUNNING = 1;
    public static final int TYPE_OVER = 2;

    private PullToRefreshListView listView;
    private ChallengeAdapter adapter;
    /**
     * The adapter holds this same list, so a refresh clears and refills it in place and then calls
     * notifyDataSetChanged, rather than giving the adapter a new list.
     */
    private List<Challenge> items = new ArrayList<Challenge>();

    private Timer timer;
    private TimerTask timerTask;

    private int type;
    private TextView no_history_data;
    private ImageView step;

    /** The system rebuilds a restored fragment through this one; the type comes from its arguments. */
    public ChallengeListFragment() {
    }

    /**
     * The type is kept both in the field and in the arguments, because onCreateView reads it back
     * from the arguments.
     */
    public ChallengeListFragment(int type) {
        this.type = type;
        Bundle args = new Bundle();
        args.putInt("type", type);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        type = getArguments().getInt("type");
        View view = LayoutInflater.from(getActivity()).inflate(
                R.layout.fragment_challenge_list, null);

        initView(view);
        initData();

        // Registering here pairs with the unregister in onDestroyView, so onEvent is delivered
        // only while the view exists.
        EventBus.getDefault().register(this);
        return view;
    }


    private void initView(View view) {
        step = (ImageView) view.findViewById(R.id.step);
        no_history_data = (TextView) view.findViewById(R.id.no_history_data);
        listView = (PullToRefreshListView) view.findViewById(R.id.listview);
        adapter = new ChallengeAdapter(getActivity(), items,
                R.layout.fragment_challenge_listitem);
        listView.setAdapter(adapter);
        listView.setOnRefreshListener(this);
        // Any touch on the list ends a refresh indicator that is still showing. Returning false
        // lets the list still scroll, pull and click.
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                listView.onRefreshComplete();
                return false;
            }
        });
        listView.setOnItemClickListener(this);
    }

    private void initData() {
        // The first load is started only while nothing is loaded. setRefreshing shows the
        // indicator and onRefresh fetches the data.
        if (items.isEmpty()) {
            // Before the first load, onRefreshComplete clears any indicator state, and then
            // setRefreshing shows the indicator for the load that onRefresh starts.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    listView.onRefreshComplete();
                    listView.setRefreshing();
                    onRefresh(listView);
                }
            }, 500);
        }

        timerTask = new TimerTask() {
            @Override
            public void run() {
                // The tick only sends a message, so the adapter update runs on the handler's
                // thread and not on the Timer's own thread.
                handler.sendEmptyMessage(1);
            }
        };
        timer = new Timer();
        // Starts at once, then repeats every 1000 ms until onDestroyView cancels the timer.
        timer.schedule(timerTask, 0, 1000);
    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        // If the result is not a success, this callback changes nothing, and the indicator stays
        // until a touch clears it.
        AppData.get_challenges(type, new Callback<Result<List<Challenge>>>() {
            @Override
            public void success(Result<List<Challenge>> result, Response response) {
                if (result.isSuccess()) {
                    listView.onRefreshComplete();
                    items.clear();
                    if (result.getBody() != null) {
                        items.addAll(result.getBody());
                    }
                    adapter.notifyDataSetChanged();
                    // A null or zero-size body hides the list. For example, type 1 with an empty
                    // body shows the step image, and type 2 with an empty body shows the
                    // no-history text.
                    if (result.getBody() == null || result.getBody().size() == 0) {
                        if (type == TYPE_RUNNING) {
                            step.setVisibility(View.VISIBLE);
                            no_history_data.setVisibility(View.GONE);
                        } else {
                            no_history_data.setVisibility(View.VISIBLE);
                            step.setVisibility(View.GONE);
                        }
                        listView.setVisibility(View.GONE);
                    } else {
                        step.setVisibility(View.GONE);
                        no_history_data.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                listView.onRefreshComplete();
                UI.error(getActivity(), retrofitError);
            }
        });
    }

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Each message passes -1 to the adapter, so it receives one call per second of the
            // timer.
            adapter.addSencond(-1);
        }
    };


    /** The timer and the bus registration belong to the view: onCreateView starts them again. */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        if (timerTask != null) {
            timerTask = null;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A click position is one ahead of the items index: position 1 opens items[0].
        if (items.get(position - 1) != null) {
            Challenge challenge = items.get(position - 1);
            UI.startChallengeDetail(getActivity(), challenge);
        }
    }

    /**
     * EventBus calls this method for each posted UpdateUiEvent. Only the Challenge page reloads,
     * and only a running-type list does so; an over-type list ignores the event.
     */
    public void onEvent(UpdateUiEvent event) {
        if (event.getPage() == UpdateUiEvent.Page.Challenge) {
            if (type == TYPE_RUNNING) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        listView.setRefreshing();
                        onRefresh(listView);
                    }
                }, 500);
            }
        }
    }

}

/*
 * Shows a pull-to-refresh list of nutritionists in one of two modes, all or the user's own, chosen
 * by an int argument. Creating the view builds the list, fills it from the local ActiveAndroid
 * table in the all mode, and after a short delay starts a refresh that asks AppData for the list.
 * The shared items list backs the adapter. The server response replaces its contents, and in the
 * all mode a second request puts the user's own nutritionists, flagged as such, at the front.
 * Tapping a row opens that nutritionist's detail screen.
 */
package com.belsatec.weight.ui.nutritionist.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.activeandroid.query.Select;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.belsatec.weight.AppData;
import com.belsatec.weight.R;
import com.belsatec.weight.adapter.NutriOnlineAdapter;
import com.belsatec.weight.model.Result;
import com.belsatec.weight.model.result.Nutritionist;
import com.belsatec.weight.ui.base.BaseFragment;
import com.belsatec.weight.utils.UI;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class NutritionistFragment extends BaseFragment implements
        AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener<ListView> {
    private final String TAG = getClass().getSimpleName();

    private PullToRefreshListView listView;
    private NutriOnlineAdapter adapter;
    private List<Nutritionist> items = new ArrayList<>();

    /**
     * Either TYPE_ALL or TYPE_MY. It is passed to the server request and decides whether the cache
     * and the extra "my nutritionists" request are used.
     */
    private int type;

    public static final int TYPE_ALL = 1;
    public static final int TYPE_MY = 2;

    /** The system rebuilds a restored fragment through this one; the type comes from its arguments. */
    public NutritionistFragment() {
    }

    /**
     * Stores the type in the arguments as well as the field, so a fragment rebuilt through the
     * empty constructor gets it back in onCreateView.
     */
    public NutritionistFragment(int type) {
        this.type = type;
        Bundle args = new Bundle();
        args.putInt("type", type);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reads the type back from the arguments, so arguments must be present. Only the int
        // constructor sets them.
        type = getArguments().getInt("type");
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_nutritionist, null);
        initView(view);
        initData();
        return view;
    }

    private void initView(View view) {
        listView = (PullToRefreshListView) view.findViewById(R.id.listview);
        // The last flag tells the adapter whether it is showing the full list (true only for
        // TYPE_ALL).
        adapter = new NutriOnlineAdapter(getActivity(), items, R.layout.fragment_nutritionist_listitem, type == TYPE_ALL);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnRefreshListener(this);

        // Any touch on the list hides the refresh indicator. Returning false lets the list still
        // handle the touch, so scrolling and pulling work as usual.
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                listView.onRefreshComplete();
                return false;
            }
        });
    }

    public void initData() {
        // The cache is loaded only on the first build, while items is still empty. Errors from the
        // query are swallowed, so the delayed refresh below still runs.
        if (items.isEmpty()) {
            try {
                // Show the locally cached nutritionists until the refresh completes
                if (type == TYPE_ALL) {
                    List<Nutritionist> nutritionists = new Select().from(Nutritionist.class).execute();
                    if (nutritionists != null && nutritionists.size() > 0) {
                        items.addAll(nutritionists);
                        adapter.notifyDataSetChanged();
                    }
                }
            } catch (Exception e) {
            }
        }

        // After 500 ms setRefreshing shows the indicator and onRefresh fetches from the server.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                listView.setRefreshing();
                onRefresh(listView);
            }
        }, 500);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The pull-to-refresh list puts a header row before the data, so adapter position 1 is
        // items index 0.
        Nutritionist nutri = items.get(position - 1);
        UI.startNutritionistDetail(getActivity(), nutri);
    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        // The same callback serves both pull-to-refresh and the delayed start-up refresh in
        // initData.
        AppData.get_nutritionists(type, callback);
    }

    /**
     * Handles the main list response. Every path calls onRefreshComplete so the indicator never
     * stays visible.
     */
    private Callback<Result<List<Nutritionist>>> callback = new Callback<Result<List<Nutritionist>>>() {
        @Override
        public void success(Result<List<Nutritionist>> result, Response response) {
            listView.onRefreshComplete();
            items.clear();
            // The server list fully replaces whatever was shown, including the cached rows added
            // in initData.
            items.addAll(result.getBody());
            adapter.notifyDataSetChanged();

            // In the all mode a second request follows only after the first has succeeded, so the
            // user's own nutritionists are added on top of a fresh list rather than a stale one.
            if (type == TYPE_ALL) {
                AppData.getMyNutritionists(new Callback<Result<List<Nutritionist>>>() {
                    @Override
                    public void success(Result<List<Nutritionist>> result, Response response) {
                        listView.onRefreshComplete();
                        // An empty or missing body leaves the list from the first request
                        // unchanged.
                        if (result == null || result.getBody() == null || result.getBody().size() <= 0) {
                            return;
                        }

                        List<Nutritionist> nutritionists = result.getBody();
                        for (Nutritionist nutritionist : nutritionists) {
                            nutritionist.setMyNutritionist(true);
                        }

                        // Inserting at index 0 keeps the user's own nutritionists first. For
                        // example, 5 from the server plus 2 of the user's own gives 7 rows, and
                        // the first 2 are flagged.
                        items.addAll(0, nutritionists);
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void failure(RetrofitError retrofitError) {
                        listView.onRefreshComplete();
                        UI.error(getActivity(), retrofitError);
                    }
                });
            }
        }

        @Override
        public void failure(RetrofitError retrofitError) {
            listView.onRefreshComplete();
            UI.error(getActivity(), retrofitError);
        }
    };
}

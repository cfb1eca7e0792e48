/*
 * Lists comment-type push messages stored in the local ActiveAndroid table. It shows the unread
 * ones if any exist, and otherwise every stored comment message. onCreate builds the views and
 * adapter first; initData then fills the shared items list, notifies the adapter, clears the
 * comment push counter and posts a JPushEvent. Tapping a row parses that message's extra JSON to
 * open the matching topic detail.
 */
package com.belsatec.weight.ui.message;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.belsatec.weight.AppData;
import com.belsatec.weight.R;
import com.belsatec.weight.adapter.JpushMessageAdapter;
import com.belsatec.weight.bus.JPushEvent;
import com.belsatec.weight.model.result.Dynamic;
import com.belsatec.weight.model.result.JpushMessage;
import com.belsatec.weight.notification.JPushReceiver;
import com.belsatec.weight.ui.base.BaseActivity;
import com.belsatec.weight.utils.UI;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class DynamicMsgActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    private final String TAG = this.getClass().getSimpleName();
    private ImageView iv_back;
    private TextView title;
    private PullToRefreshListView listView;
    /**
     * The adapter is built on this list, so the list is only changed in place and never
     * reassigned; the adapter shows changes after notifyDataSetChanged.
     */
    private List<JpushMessage> items = new ArrayList<>();
    private JpushMessageAdapter adapter;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common_listview);

        // initView must run first because initData calls notifyDataSetChanged on the adapter it
        // creates.
        initView();
        initData();
    }

    private void initView() {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        listView = (PullToRefreshListView) findViewById(R.id.listview);
        title = (TextView) findViewById(R.id.title);
        title.setText("消息");

        adapter = new JpushMessageAdapter(this, items);

        // Pull gestures are off; the list is filled once from the database when the screen is
        // created.
        listView.setMode(PullToRefreshBase.Mode.DISABLED);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    private void initData() {
        if (items.isEmpty()){
            try{
                // With two unread and five read comment messages the list gets the two unread;
                // with none unread the fallback query gives all seven.
                List<JpushMessage> messageList =new Select().from(JpushMessage.class).where("_readed = ? AND type=?", 0,JPushReceiver.NType.COMMENT).execute();
                if(messageList==null||messageList.size()==0){
                    messageList=new Select().from(JpushMessage.class).where("type=?",JPushReceiver.NType.COMMENT).execute();
                }
                if (messageList != null && messageList.size() > 0) {
                    items.addAll(messageList);
                    adapter.notifyDataSetChanged();
                    // The counter reset and event post run only when at least one message was
                    // found. If a query throws, the exception is swallowed, the list stays empty
                    // and neither runs.
                    AppData.Db.resetPushMsgCount(JPushReceiver.NType.COMMENT);
                    EventBus.getDefault().post(new JPushEvent(null));
                }
            } catch (Exception e) {

            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position counts the list's header row, so the tapped row maps to index position - 1.
        if (items.get(position - 1) != null) {
            JpushMessage message = items.get(position - 1);
            // extra_msg must hold NMessage JSON whose data field is a decimal topic id. A message
            // without one (no extra, other JSON, non-numeric data) opens nothing.
            try {
                JPushReceiver.NMessage nMessage=new Gson().fromJson(message.getExtra_msg(), JPushReceiver.NMessage.class);
                Dynamic topic=new Dynamic();
                topic.setTopicId(Integer.parseInt(nMessage.getData()));
                UI.startDynamicDetail(this,topic);
            } catch (RuntimeException e) {

            }
        }
    }
}

/*
 * Lists the chat conversations that hold at least one message, newest last message first, and
 * opens a chat with the nutritionist matched to a tapped row. initData wraps each EMConversation
 * in a WeightConversation, sorts the list, then asks the server for nutritionists using the
 * conversation usernames joined by commas. The reply is matched to conversations by comparing each
 * conversation username with the MD5 hash of a nutritionist's username, and refresh then swaps in
 * a new adapter over the shared conversationList. Any EasyMobEvent posted on the EventBus reruns
 * the whole load.
 */
package com.belsatec.easymob.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMGroup;
import com.easemob.chat.EMGroupManager;
import com.easemob.chat.EMMessage;
import com.belsatec.easymob.adapter.ChatAllHistoryAdapter;
import com.belsatec.easymob.db.WeightConversation;
import com.belsatec.weight.AppConfig;
import com.belsatec.weight.AppData;
import com.belsatec.weight.R;
import com.belsatec.weight.bus.EasyMobEvent;
import com.belsatec.weight.model.Result;
import com.belsatec.weight.model.result.Nutritionist;
import com.belsatec.weight.model.result.User;
import com.belsatec.weight.utils.StringUtils;
import com.belsatec.weight.utils.UI;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * 显示所有聊天记录
 * 
 */
public class ChatAllHistoryActivity extends BaseActivity {
	private final String TAG = getClass().getSimpleName();

	private ListView listView;
	private ChatAllHistoryAdapter adapter;
	public RelativeLayout errorItem;
	public TextView errorText;
	private boolean hidden;
	private List<EMGroup> groups;
	/**
	 * Rebuilt as a new list by every initData call; the server callback fills in nutritionists on
	 * it, and refresh wraps it in the adapter.
	 */
	private ArrayList<WeightConversation> conversationList; 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.easymob_activity_chat_history);
		initView();
		initData();
		// Registration is needed for onEvent to receive EasyMobEvent, which reloads the list;
		// onDestroy unregisters.
		EventBus.getDefault().register(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	private void initView() {
		findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				
			}
		});
		listView = (ListView) findViewById(R.id.list);
		// The list starts empty, so nothing is shown until a server reply calls refresh.
		adapter = new ChatAllHistoryAdapter(
				this, 1, new ArrayList<WeightConversation>());
		groups = EMGroupManager.getInstance().getAllGroups();
		listView.setAdapter(adapter);
		//item点击开始聊天行为
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				// The adapter field read here is whichever one refresh installed last, so the
				// position matches the list on screen.
				WeightConversation conv = adapter.getItem(position);
				String username = conv.getEm().getUserName();
				// Chatting with yourself is blocked. Otherwise the chat opens with the
				// nutritionist details attached to the conversation; one not (yet) matched to a
				// nutritionist opens nothing.
				if (username.equals(AppConfig.getEasyMobUser())) {
					Toast.makeText(ChatAllHistoryActivity.this, "不能和自己聊天", Toast.LENGTH_SHORT).show();
				} else if (conv.getNutritionist() != null) {
					// 进入聊天页面
					User user = new User();
					user.setUsername(conv.getNutritionist().getUsername());
					user.setNickname(conv.getNutritionist().getName());
					user.setPhoto(conv.getNutritionist().getPhoto());
					user.setUserId(conv.getNutritionist().getUserId());
					UI.startEasyMobChat(ChatAllHistoryActivity.this, user);
				}
			}
		});
		// 注册上下文菜单
		registerForContextMenu(listView);
	}

	public void refresh() {
		// A new adapter is built on each refresh instead of updating the old one, so the click
		// listener's adapter field and the ListView always agree.
		adapter = new ChatAllHistoryAdapter(this, R.layout.row_chat_history, conversationList);
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}

	private void initData() {
		Hashtable<String, EMConversation> conversations = EMChatManager.getInstance().getAllConversations();
		
		conversationList = new ArrayList<WeightConversation>();
		// Each username is appended with a leading comma, e.g. users a and b give ",a,b"; the
		// substring(1) below drops the first comma to send "a,b".
		String hxIds = "";
		for (EMConversation conversation : conversations.values()) {
			// Empty conversations are skipped; the sort below reads each conversation's last
			// message, so only conversations with messages reach it.
			if (conversation.getAllMessages().size() != 0) {
				WeightConversation data = new WeightConversation();
				data.setEm(conversation);
				conversationList.add(data);
				hxIds+=","+conversation.getUserName();
			}
		}
		// Sorting happens before the request, so any later refresh shows the list in time order.
		sortConversationByLastChatTime(conversationList);
		// The server is queried only when at least one conversation exists. Until a reply refreshes
		// it, the adapter shown before (at first the empty one from initView) stays in place.
		if(conversationList.size()>0){
			hxIds = hxIds.substring(1);
			AppData.get_easymob_contact(hxIds, new Callback<Result<List<Nutritionist>>>() {

				@Override
				public void success(Result<List<Nutritionist>> result,
						Response response) {
					// An empty result returns without refresh, leaving the previous adapter in
					// place.
					if(result.getBody().size()>0){
						// For each conversation, the first nutritionist whose hashed username
						// matches is attached and the inner loop stops; conversations with no
						// match keep a null nutritionist, because initData creates fresh wrappers.
						for(int i = 0;i<conversationList.size();i++){
							for(int j = 0;j<result.getBody().size();j++){
								if(conversationList.get(i).getEm().getUserName().equals(
										StringUtils.getMd5Hash(result.getBody().get(j).getUsername()))){
									conversationList.get(i).setNutritionist(result.getBody().get(j));
									break;
								}
							}
						}
					}else{
						return;
					}
					refresh();
				}

				@Override
				public void failure(RetrofitError error) {
					// The conversations are shown without their nutritionists.
					refresh();
					UI.error(ChatAllHistoryActivity.this, error);
				}
			});
		}
	
	}


	/**
	 * 根据最后一条消息的时间排序
	 * 
	 */
	private void sortConversationByLastChatTime(List<WeightConversation> conversationList) {
		// Sorts newest first: returning 1 when con2's last message is later puts con2 ahead, e.g.
		// times 100 and 200 order as 200, 100; Collections.sort is stable, so equal times keep
		// their prior order.
		Collections.sort(conversationList, new Comparator<WeightConversation>() {
			public int compare(final WeightConversation con1, final WeightConversation con2) {

				EMMessage con2LastMessage = con2.getEm().getLastMessage();
				EMMessage con1LastMessage = con1.getEm().getLastMessage();
				if (con2LastMessage.getMsgTime() == con1LastMessage.getMsgTime()) {
					return 0;
				} else if (con2LastMessage.getMsgTime() > con1LastMessage.getMsgTime()) {
					return 1;
				} else {
					return -1;
				}
			}

		});
	}
	
	public void back(View v){
		finish();
	}
	
	/**
	 * Called by EventBus for each posted EasyMobEvent; it rebuilds conversationList from
	 * EMChatManager and queries the server again.
	 */
	public void onEvent(EasyMobEvent event){
		initData();
	}
}

/*
 * Shows a consultation chat for one object, identified by the intent extras object_id and
 * object_type, and lets the user post new messages to it. onCreate posts to /guide/consultlist,
 * getHistoryHandler parses the returned list into conversationList, and notifyList turns it into
 * the row maps in chatList that the adapter shows. answer posts the trimmed input to
 * /guide/consultadd, and on code 0 postContentHandler asks for the whole history again, so the
 * list is only rebuilt from the server's reply. A result code of 3 from an activity started from
 * here also reloads the history with the session stored at that time.
 */
package com.zenrolia.android.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrolia.android.R;
import com.zenrolia.android.beans.ConversationBean;
import com.zenrolia.android.http.HttpInteractive;
import com.zenrolia.android.utils.GuideChatAdapter;
import com.zenrolia.android.utils.JsonParser;
import com.zenrolia.android.widgets.CustomDialog;
import com.zenrolia.android.widgets.CustomeredProgressDialog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class GuideAdvisoryActivity extends BaseActivity
{

	TextView titleDes,titleBack,insertAndSendBtn,hospitalDes;
	ListView chatListView;
	EditText inputEdit;
	Intent fromIntent;
	/**
	 * Both come from the intent, with object_id defaulting to 0 and object_type to 1, and every
	 * request in this class sends them unchanged.
	 */
	int object_id,object_type;
	String object_name;
	GuideChatAdapter guideChatAdapter=null;
	/**
	 * Row maps built by addTextToChatList; the adapter holds this same list, so clearing and
	 * refilling it and then calling notifyDataSetChanged updates the screen.
	 */
	ArrayList<HashMap<String, Object>> chatList=null;
	HttpInteractive httpInstance;
	List<ConversationBean> conversationList;
	/**
	 * Starts true, and the first edit of the input sets it false; nothing in this class sets it
	 * back, and while it is true the button click does nothing.
	 */
	boolean isInsert=true;
	ProgressDialog progressDialog;
	/**
	 * Avatar URLs for the two sides, each taken from the first bean of its type whose avatar is
	 * non-empty, and kept for the life of the activity.
	 */
	String userAvatar=null;
	String imgurlString;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide_advisory);
		
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
		
		chatList = new ArrayList<HashMap<String,Object>>();
		
		fromIntent = this.getIntent();
		object_id = fromIntent.getIntExtra("object_id", 0);
		object_type = fromIntent.getIntExtra("object_type", 1);
		object_name = fromIntent.getStringExtra("object_name");
		
		initViews(); 
		
		httpInstance = HttpInteractive.getInstance();
		RequestParams params = httpInstance.getRequestParams();
		params.put("object_id", object_id);
		params.put("object_type", object_type);
		params.put("__session", httpInstance.getSession(this));
		// getHistoryHandler dismisses this dialog on both success and failure.
		progressDialog = CustomeredProgressDialog.show(new Handler(), this, null, 
				getString(R.string.isloading));
		httpInstance.post("/guide/consultlist", params, getHistoryHandler);
		
	}
	
	/**
	 * Rebuilds chatList from scratch in list order: type 2 beans become rows with person 0 and
	 * type 1 beans rows with person 1, and beans of any other type are dropped. Does nothing while
	 * no history has been parsed.
	 */
	private void notifyList() {
		if(conversationList != null){
			chatList.clear();
			for(ConversationBean bean : conversationList){
				if(bean.getType() == 2){
					addTextToChatList(bean.getContent(), 0, bean.getTime());
					if(TextUtils.isEmpty(imgurlString)){
						imgurlString = bean.getAvatar();						
					}
				} else if (bean.getType() == 1){
					if(TextUtils.isEmpty(userAvatar)){
						userAvatar = bean.getAvatar();
					}
					addTextToChatList(bean.getContent(), 1, bean.getTime());
				}
			}
			
			// The adapter is built once, so it gets the avatar URLs known at the first refresh;
			// later refreshes reuse it with the refilled list.
			if(guideChatAdapter == null){
				Log.e("SPF", "111---imgurlString>"+imgurlString);
				Log.e("SPF", "111---userAvatar>"+userAvatar);
				guideChatAdapter = new GuideChatAdapter(this,chatList,imgurlString, userAvatar);
			}
			chatListView.setAdapter(guideChatAdapter);
			guideChatAdapter.notifyDataSetChanged();
			// Scrolls to the newest row, for example to position 4 when there are 5 rows.
			chatListView.setSelection(chatList.size()-1);
		}
	}

	private void initViews()
	{
		titleDes = (TextView) findViewById(R.id.title_desc);
		titleBack = (TextView) findViewById(R.id.title_back);
		
		hospitalDes = (TextView) findViewById(R.id.hospital_des);
		chatListView = (ListView) findViewById(R.id.chat_list);
		inputEdit = (EditText) findViewById(R.id.input_text);
		insertAndSendBtn = (TextView) findViewById(R.id.insert_or_send);
		
		hospitalDes.setText(object_name);
		titleDes.setText(R.string.guide_title);
		insertAndSendBtn.setOnClickListener(this);
		titleBack.setOnClickListener(this);
		
		inputEdit.addTextChangedListener(new TextWatcher()
		{
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count)
			{
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after)
			{
				
			}
			
			// Any change, including the clear that answer performs, switches the button to send
			// mode.
			@Override
			public void afterTextChanged(Editable s)
			{
				
				insertAndSendBtn.setBackgroundDrawable(null);
				insertAndSendBtn.setText(getString(R.string.send));
				isInsert = false;
			}
		});
	}
	
	/**
	 * which is 0 for the guide side, whose row gets the default chat image, and 1 for the user,
	 * whose image slot holds -1; the time is stored as given.
	 */
	private void addTextToChatList(String text, int which, long time){
		HashMap<String,Object> hashMap = new HashMap<String, Object>();
		hashMap.put("person", which);
		hashMap.put("image", which==0?R.drawable.defalt_chat_img:-1);
		hashMap.put("text", text);
		hashMap.put("time", time);
		chatList.add(hashMap);
	}
	

	@Override
	public void onClick(View v)
	{
		
		switch (v.getId())
		{
			case R.id.insert_or_send://输入框后边的按钮
				if(isInsert)
				{
					
				}else
				{
					answer();
				}
				break;
			case R.id.title_back://返回上一级
				finish();
				break;
		
			default:
				break;
		}
		
	}

	/**
	 * The field is cleared before the check, so a blank or all-space input leaves an empty field
	 * and shows a dialog instead of posting.
	 */
	private void answer()
	{
		String content = inputEdit.getText().toString().trim();
		inputEdit.setText("");
		if(TextUtils.isEmpty(content))
		{
			new CustomDialog(this).setTitle(getString(R.string.input_null))
			.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
			{
				
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			}).show();
		}else
		{
			RequestParams params = httpInstance.getRequestParams();
			params.put("object_id", object_id);
			params.put("object_type", object_type);
			params.put("content", content);
			params.put("content_type", 1);
			params.put("__session", httpInstance.getSession(this));
			// Kept so postContentHandler can put the text back if the post fails.
			sending = content;
			httpInstance.post("/guide/consultadd", params, postContentHandler);
		}			
	}
	
	private AsyncHttpResponseHandler getHistoryHandler = new AsyncHttpResponseHandler()
	{
		
		@Override
		public void onSuccess(int statusCode, Header[] header,
				byte[] responceResults)
		{
			progressDialog.dismiss();
			// Only a String result is parsed; an Integer or null result is ignored.
			Object obj = JsonParser.parse(statusCode, responceResults, GuideAdvisoryActivity.this);
			if(!(obj instanceof Integer) && obj != null && obj instanceof String)
			{
				JSONTokener jsonParser = new JSONTokener((String)obj);
				try
				{
					JSONObject jsonObject = (JSONObject) jsonParser.nextValue();
					int code = jsonObject.getInt("code");
					switch (code) 
					{
					case 0:
						Gson gson = new Gson();
						// Replaces the previous list entirely; any code other than 0 leaves the
						// screen as it was.
						conversationList = gson.fromJson(jsonObject.getString("list"), new TypeToken<List<ConversationBean>>(){}.getType());
						notifyList();
						break;

					default:
						break;
					}
					
				} catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		}
		
		@Override
		public void onFailure(int statusCode, Header[] headers,
				byte[] responseBody, Throwable error)
		{
			progressDialog.dismiss();
		}
	};
	
	/** The message being sent, put back in the input if the post fails. */
	String sending;

	/**
	 * On code 0 the whole history is fetched again rather than appending locally. A failed post
	 * puts the message back in the input and says so.
	 */
	private AsyncHttpResponseHandler postContentHandler = new AsyncHttpResponseHandler()
	{
		
		@Override
		public void onSuccess(int statusCode, Header[] header,
				byte[] responceResults)
		{
			Object obj = JsonParser.parse(statusCode, responceResults, GuideAdvisoryActivity.this);
			if(!(obj instanceof Integer) && obj != null && obj instanceof String)
			{
				JSONTokener jsonParser = new JSONTokener((String)obj);
				try
				{
					JSONObject jsonObject = (JSONObject) jsonParser.nextValue();
					int code = jsonObject.getInt("code");
					switch (code) 
					{
					case 0:
						// No new progress dialog is shown for this reload.
						RequestParams params = httpInstance.getRequestParams();
						params.put("object_id", object_id);
						params.put("object_type", object_type);
						params.put("__session", httpInstance.getSession(GuideAdvisoryActivity.this));
						httpInstance.post("/guide/consultlist", params, getHistoryHandler);
						break;

					default:
						break;
					}
					
				} catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		}
		
		@Override
		public void onFailure(int statusCode, Header[] headers,
				byte[] responseBody, Throwable error)
		{
			inputEdit.setText(sending);
			Toast.makeText(GuideAdvisoryActivity.this, "请求超时。", 5000).show();
		}
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Codes 3 and -3 match the results LoginActivity sets after a successful login and after
		// the user backs out of it.
		switch(resultCode)
		{
		// Result code 3 (signed in) reloads the history with the current session.
		case 3:
			RequestParams params = httpInstance.getRequestParams();
			params.put("object_id", object_id);
			params.put("object_type", object_type);
			params.put("__session", httpInstance.getSession(this));
			httpInstance.post("/guide/consultlist", params, getHistoryHandler);
		}
		
		
		if(resultCode == -3)
		{
			LayoutInflater inflater = LayoutInflater.from(this);
			inflater.inflate(R.layout.http_request_failed, null);
		}
	}

}

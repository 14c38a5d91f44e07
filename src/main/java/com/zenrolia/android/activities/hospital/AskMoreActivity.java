/*
 * Runs the follow-up question rounds of the guided diagnosis. It opens with the guide, disease and
 * question ids and the question text passed in its Intent, and each yes or no tap posts those ids
 * with an answer of 1 or 0 to /guide/getdisease. The reply handler does one of three things: it
 * swaps in the next question's ids and text, which the next tap then sends; it opens
 * GuideResultActivity with or without a found illness; or it shows a failure dialog. A static
 * reference to the live screen is kept from onCreate until finish, and the quit action uses the
 * same kind of reference on the earlier guide screens to close them.
 */
package com.zenrolia.android.activities.hospital;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrolia.android.R;
import com.zenrolia.android.activities.BaseActivity;
import com.zenrolia.android.http.HttpInteractive;
import com.zenrolia.android.utils.JsonParser;
import com.zenrolia.android.widgets.CustomDialog;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 智能导诊多轮询问界面。
 * 
 */
public class AskMoreActivity extends BaseActivity {
	/**
	 * Points at the running screen between onCreate and finish, and is null otherwise, so other
	 * screens can reach it by reference.
	 */
	public static AskMoreActivity INSTANCE=null;
	
	HttpInteractive httpInstance;
	
	/**
	 * The four fields below hold the current question round; requestServer reads them and the
	 * handler replaces them on each code 3 reply.
	 */
	int guide_id;
	int disease_id;
	int identify_id;
	String identify_content;
	
	LinearLayout parent;
	TextView titleBack, titleDes, titleOper;
	TextView questionText;
	Button yesBtn, noBtn;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ask_more);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,  
                R.layout.custom_title);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		
		Intent fromIntent = this.getIntent();
		// Missing extras read as 0, and a missing identify_content leaves it null, so the question
		// view shows no text.
		guide_id = fromIntent.getIntExtra("guide_id", 0);
		disease_id = fromIntent.getIntExtra("disease_id", 0);
		identify_id = fromIntent.getIntExtra("identify_id", 0);
		identify_content = fromIntent.getStringExtra("identify_content");
		
		initViews();
		INSTANCE=this;
		httpInstance = HttpInteractive.getInstance();

	}
	
	private void initViews() {

		titleBack = (TextView) findViewById(R.id.title_back);
		titleDes = (TextView) findViewById(R.id.title_desc);
		titleOper = (TextView) findViewById(R.id.title_opera);
		
		questionText=(TextView)findViewById(R.id.question);
		yesBtn=(Button)findViewById(R.id.yes_btn);
		noBtn=(Button)findViewById(R.id.no_btn);
		
		titleOper.setVisibility(View.VISIBLE);
		
		titleDes.setText(R.string.ask_more);
		titleOper.setText(R.string.quit);
		
		questionText.setText(identify_content);
		
		titleBack.setOnClickListener(this);
		titleOper.setOnClickListener(this);
		yesBtn.setOnClickListener(this);
		noBtn.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.yes_btn:
			requestServer(1);
			break;

		case R.id.no_btn:
			requestServer(0);
			break;

		case R.id.title_back:
			this.finish();
			break;

		case R.id.title_opera:
			this.finishGuide();
			break;

		default:
			break;
		}
	}
	
	AsyncHttpResponseHandler answerHandler=new AsyncHttpResponseHandler() {
		
		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] resultAry) {
			// Only a String result is parsed here; an Integer result falls through with no action
			// and the screen stays as it was.
			Object obj = JsonParser.parse(statusCode, resultAry, AskMoreActivity.this);
			if (obj instanceof Integer) {
			} else if (obj instanceof String) {
				JSONTokener jsonParser = new JSONTokener((String) obj);
				JSONObject jsonobj;
				int code;
				try {
					jsonobj = (JSONObject) jsonParser.nextValue();
					code = jsonobj.getInt("code");
					// Codes 1, 2 and any value not listed all show the same failure dialog and
					// leave the current question unchanged.
					switch (code) {
					case 1:
					case 2:
						new CustomDialog(AskMoreActivity.this)
								.setTitle(getString(R.string.guide_failed))
								.setPositiveButton(getString(R.string.ok),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
											}
										}).show();
						break;
					case 3:	//需要继续追问
						//{"list":{"guide_id":1,"disease_id":48,"identify_content":"肠镜过敏吗？","identify_id":2},"code":3}
						JSONObject contentObj=jsonobj.getJSONObject("list");
						// Overwriting these fields is what moves to the next round: with the
						// sample reply, the next yes tap posts guide_id 1, disease_id 48,
						// identify_id 2 and answer 1.
						guide_id=contentObj.getInt("guide_id");
						disease_id=contentObj.getInt("disease_id");
						identify_content=contentObj.getString("identify_content");
						identify_id=contentObj.getInt("identify_id");
						questionText.setText(identify_content);
						break;
					case 4:	//没找到病种
						//{"code":4}
						Intent noDataIntent=new Intent(AskMoreActivity.this, GuideResultActivity.class);
						noDataIntent.putExtra("hasData", false);
						// This screen is not finished here and stays below the result screen.
						startActivity(noDataIntent);
						break;
					case 5://找到确定的疾病
						//{"code":5,"disease":{"disease_id":40,"disease_name":"冠心病","department_name":"心内科"}}
						JSONObject successObj=jsonobj.getJSONObject("disease");
						String disease_name=successObj.getString("disease_name");
						String department_name=successObj.getString("department_name");
						
						questionText.setText(identify_content);
						
						Intent hasDataIntent=new Intent(AskMoreActivity.this, GuideResultActivity.class);
						hasDataIntent.putExtra("hasData", true);
						hasDataIntent.putExtra("disease_name", disease_name);
						hasDataIntent.putExtra("department_name", department_name);
						// guide_id comes from the last round's fields, disease_id from the illness found.
						hasDataIntent.putExtra("guide_id", guide_id);
						hasDataIntent.putExtra("disease_id", successObj.getInt("disease_id"));
						startActivity(hasDataIntent);
						break;
					default:
						new CustomDialog(AskMoreActivity.this)
						.setTitle(getString(R.string.guide_failed))
						.setPositiveButton(getString(R.string.ok),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								}).show();
					}
				} catch (JSONException e) {
					// A malformed reply, or one missing an expected key, only prints the stack
					// trace and shows no dialog.
					e.printStackTrace();
				}

			}
		}
		
		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] resultAry,
				Throwable error) {
		}
	};
	
	@SuppressWarnings("deprecation")
	private void requestServer(int hasThisStatus) {//1:有症状，0：没有
		// The answer goes out with the ids held at the moment of the tap, so two taps before a
		// reply arrives both send the same round.
		RequestParams request = httpInstance.getRequestParams();
		request.put("guide_id", guide_id);
		request.put("disease_id", disease_id);
		request.put("identify_id", identify_id);
		request.put("answer", hasThisStatus);
		
		Log.e("SPF", "guide_id:"+guide_id+"\n disease_id:"+disease_id+
				"\n answer:"+hasThisStatus);
		httpInstance.post("/guide/getdisease", request, answerHandler);
	}
	
	@Override
	public void finish() {
		// Clearing it here, however the screen closes, keeps the static field from pointing at a
		// finished screen.
		INSTANCE=null;
		super.finish();
	}
	
	private void finishGuide(){
		// Each earlier guide screen is closed through its static reference only if that reference
		// is still set, since any of them may already have finished and cleared it; this screen is
		// closed last.
		if(SymptomActivity.INSTANCE!=null){
			SymptomActivity.INSTANCE.finish();
		}
		if(UncomfortablePlaceActivity.INSTANCE!=null){
			UncomfortablePlaceActivity.INSTANCE.finish();
		}
		if(GuideCounterBasicInfoActivity.INSTANCE!=null){
			GuideCounterBasicInfoActivity.INSTANCE.finish();
		}
		if(GuideCounterBasicInfoActivity.INSTANCE!=null){
			GuideCounterBasicInfoActivity.INSTANCE.finish();
		}
		this.finish();
	}
}

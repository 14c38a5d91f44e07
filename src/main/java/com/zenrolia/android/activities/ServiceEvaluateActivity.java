/*
 * Collects three star ratings and a free-text comment for one order, then posts them to
 * "/comment/addcomment" when the title bar's operation button is tapped. onCreate sets the layout
 * and custom title, then initViews binds the views and reads the order id from the launching
 * Intent. onClick reads the ratings and text and builds the request with the JSON score string
 * from buildGrade and the session. The reply goes to commitHandler, which reads the server's
 * "code" and shows a dialog for each outcome. Only the success dialog sets result code 4 before
 * finishing.
 */
package com.zenrolia.android.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrolia.android.R;
import com.zenrolia.android.http.HttpInteractive;
import com.zenrolia.android.utils.JsonParser;
import com.zenrolia.android.widgets.CustomDialog;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ServiceEvaluateActivity extends BaseActivity {

	// 评价的内容
	String evaluateText;
	// 第一个服务给的评价
	int firstRating;
	// 第二个服务给的评价
	int secondRating;
	// 第三个服务给的评价
	int thirdRating;
	
	HttpInteractive httpInstance;
	
	String reg_order_id;
	
	/** 自定义标题栏视图 */
	TextView titleBack;
	/** 自定义标题栏标题栏 */
	TextView titleDes;
	/** 自定义标题栏操作按钮 */
	TextView titleOpre;
	
	/**服务态度*/
	RatingBar serviceAttitude;
	/**有效交流*/
	RatingBar effectiveCommunication;
	/**推荐指数*/
	RatingBar recommend;
	
	/**评论的内容框*/
	EditText evaluateEdit;

	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_service_evaluate);
		// Fills the custom title area with the custom_title layout, whose back, description and
		// operation views initViews looks up next.
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
		initViews();
	}

	private void initViews() {
		titleBack = (TextView) findViewById(R.id.title_back);
		titleDes = (TextView) findViewById(R.id.title_desc);
		titleOpre = (TextView) findViewById(R.id.title_opera);
		serviceAttitude = (RatingBar) findViewById(R.id.service_rating);
		effectiveCommunication = (RatingBar) findViewById(R.id.communication_rating);
		recommend = (RatingBar) findViewById(R.id.recommended_rating);
		evaluateEdit = (EditText) findViewById(R.id.evaluate_input);
		titleOpre.setVisibility(View.VISIBLE);
		// Read once here and reused on every submit; if the extra is absent, the field holds null.
		reg_order_id=getIntent().getStringExtra("reg_order_id");
		titleDes.setText(R.string.evaluate_service);
		titleOpre.setText(R.string.submit);
		titleBack.setOnClickListener(this);
		titleOpre.setOnClickListener(this);
		// Kept in a field so onClick can build parameters, read the session and post through the
		// same instance.
		httpInstance = HttpInteractive.getInstance();
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.title_back:
			finish();
			break;
		case R.id.title_opera:
			// getRating returns a float and the cast truncates it, so a half-star rating of 3.5 is
			// sent as 3.
			firstRating = (int)serviceAttitude.getRating();
			secondRating = (int)effectiveCommunication.getRating();
			thirdRating = (int) recommend.getRating();
			evaluateText = evaluateEdit.getText().toString();
			
			RequestParams param = httpInstance.getRequestParams();
			param.put("type", 1);
			param.put("reg_order_id", reg_order_id);
			param.put("content", evaluateText);
			param.put("score", buildGrade(firstRating,secondRating,thirdRating));
			// The stored session goes under "__session" so the server can tie the comment to the
			// logged-in account.
			param.put("__session", httpInstance.getSession(this));
			httpInstance.post("/comment/addcomment",param,commitHandler);
			break;
		}
	}
	
	/**
	 * 构建评分内容
	 * */
	private String buildGrade(int first ,int second,int third){
		// Ratings 4, 5 and 3 give [{"id":1,"val":4},{"id":2,"val":5},{"id":3,"val":3}]. Ids 1 to 3
		// follow the order attitude, communication, recommendation.
		return "[{\"id\":1,\"val\":"+first+"},{\"id\":2,\"val\":"+second+"},{\"id\":3,\"val\":"+third+"}]";
	}
	
	AsyncHttpResponseHandler commitHandler = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(int statusCode, Header[] headers,byte[] resultAry) {
			// The parser's result type picks the path: an Integer ends handling at once, a String
			// is parsed for its "code", and any other type is ignored.
			Object data = JsonParser.parse(statusCode, resultAry,ServiceEvaluateActivity.this);
			if(data instanceof Integer){
				return;
			}
			if(data instanceof String){
				JSONTokener token = new JSONTokener((String)data);
				try {
					JSONObject obj = (JSONObject)token.nextValue();
					final int code = obj.getInt("code");
					// Code 0 shows the success dialog, 1 does nothing, 2 and 3 show the
					// treatment_info dialog, and every other code shows the already_evaluate
					// dialog; every dialog except for code 1 finishes the activity on OK.
					switch(code){
					case 0:
						new CustomDialog(ServiceEvaluateActivity.this)
						.setTitle(getString(R.string.comment_success))
						.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								// Result code 4 lets a caller that started this screen for a
								// result tell a successful comment apart from a plain back press.
								setResult(4, null);
								finish();
							}
						}).show();
						break;
					case 1:
						break;
					case 2:
					case 3:
						new CustomDialog(ServiceEvaluateActivity.this)
						.setTitle(getString(R.string.treatment_info))
						.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								finish();
							}
						}).show();
						break;
					default:
						new CustomDialog(ServiceEvaluateActivity.this)
						.setTitle(getString(R.string.already_evaluate))
						.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								finish();
							}
						}).show();
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
		@Override
		public void onFailure(int statusCode, Header[] headers,byte[] resultAry, Throwable arg3) {
			// Shown for every failure, whatever the status code or exception.
			Toast.makeText(ServiceEvaluateActivity.this, "请求超时。", 5000).show();
		}
	};
}

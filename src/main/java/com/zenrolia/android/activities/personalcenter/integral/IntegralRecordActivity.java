/*
 * Shows a user's points. On creation it loads the avatar from the imgUrl extra and posts the
 * session to /credit/credit; the response handler then fills in the total, available and frozen
 * figures and hands the record list to RecordAdapter. The adapter turns each record map into a row
 * with a date, a label chosen by the type field, and a signed amount coloured by its sign. The
 * recharge and cash buttons open their own screens, and the back button finishes. The HTTP
 * instance, Gson and context must be set before initViews, because that is where the request is
 * sent and the list is bound.
 */
package com.zenrolia.android.activities.personalcenter.integral;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zenrolia.android.R;
import com.zenrolia.android.activities.BaseActivity;
import com.zenrolia.android.http.HttpInteractive;
import com.zenrolia.android.utils.JsonParser;
import com.zenrolia.android.utils.MethodsUtils;
import com.zenrolia.android.widgets.circularimage.CircularImage;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 个人积分记录
 */
public class IntegralRecordActivity extends BaseActivity{
	
	private TextView title_back,title_desc;
	private CircularImage iv_face;
	private TextView tv_recharge;//充值
	private TextView tv_cash;//提现
	private TextView tv_total;//总积分
	private TextView tv_available;//可用积分
	private TextView tv_freeze;//冻结积分
	private ListView lv;
	/**
	 * Created with no data, so getCount returns 0 and the list stays empty until the
	 * /credit/credit response calls setData.
	 */
	private RecordAdapter  recordAdapter=new RecordAdapter();
	private Context context;
	private Gson gson;
	private HttpInteractive httpInstance;
	 protected ImageLoader imageLoader = ImageLoader.getInstance();
    DisplayImageOptions options;
	
	/**
	 * Runs when /credit/credit answers. Only a String result from JsonParser.parse is read, and
	 * only code 0 changes the screen, so other codes or a JSON error leave the totals and the list
	 * untouched.
	 */
	private  AsyncHttpResponseHandler integralInfoHander = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(int statusCode, Header[] header, byte[] responceResults) {
			Object data = JsonParser.parse(statusCode, responceResults,IntegralRecordActivity.this);
			if (null != data && data instanceof String) {
				JSONTokener token = new JSONTokener((String) data);
				JSONObject object;
				try {
					object = (JSONObject) token.nextValue();
					int code = object.getInt("code");
					switch (code) {
					case 0:
						String freezeCredit=getText(R.string.integralrecord_freezecredit)+ object.getString("freezeCredit");//冻结积分
						String totalCredit=getText(R.string.integralrecord_totalcredit)+"  "+ object.getString("totalCredit");//总积分
						// Available points are computed here as total minus frozen; for example,
						// totalCredit "120" and freezeCredit "20" give the label followed by 100.
						String availableCredit= getText(R.string.integralrecord_availablecredit).toString()+String.valueOf((Integer.parseInt(object.getString("totalCredit")))-(Integer.parseInt(object.getString("freezeCredit"))));//可用积分
						
						tv_total.setText(totalCredit);
						tv_available.setText(availableCredit);
						tv_freeze.setText(freezeCredit);
						String integralRecordInfoStr = object.getString("list");
						// The list is read as generic maps, so getView looks up each record's
						// fields by key.
						List<Map<String, Object>> records=gson.fromJson(integralRecordInfoStr,new TypeToken<List<Map<String, Object>>>(){}.getType());
						recordAdapter.setData(records);
						// notifyDataSetChanged makes the ListView call getCount and getView again
						// with the new list.
						recordAdapter.notifyDataSetChanged();
						break;
					default:break;
					}
				} catch (JSONException e) {
					Log.e("IntegralRecordActivity", e.getMessage());
				}
			}

		}

		@Override
		public void onFailure(int statusCode, Header[] arg1, byte[] arg2, Throwable e) {
			Log.e("HttpInteractive", "Http request failed, code " + statusCode + ", head " + arg1 + " ,error message:" + e.getMessage());
		}
	};

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		httpInstance = HttpInteractive.getInstance();
		gson=new Gson();
		setContentView(R.layout.activity_integral);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
		// Set before initViews so the adapter has a context when it inflates rows.
		context=this;
		
		initViews();
		options =	new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.ic_launcher)
				.showImageForEmptyUri(R.drawable.ic_launcher).showImageOnFail(R.drawable.ic_launcher)
				.build();
		
		String imgUrl=getIntent().getExtras().getString("imgUrl");
		// A missing URL is passed as an empty string, which the options built above display as the
		// launcher icon.
		imageLoader.displayImage(imgUrl!=null?imgUrl.trim():"", iv_face,options);
	}
	
	private void initViews(){
		title_back = (TextView) findViewById(R.id.title_back);
		title_back.setOnClickListener(this);
		title_desc=(TextView) findViewById(R.id.title_desc);
		title_desc.setText(getString(R.string.integral_records));
		//头像
		iv_face=(CircularImage) findViewById(R.id.iv_face);
		//充值
		tv_recharge=(TextView) findViewById(R.id.tv_recharge);
		tv_recharge.setOnClickListener(this);
		
		tv_cash=(TextView) findViewById(R.id.tv_cash);
		tv_cash.setOnClickListener(this);
		//总积分
		tv_total=(TextView) findViewById(R.id.tv_total);
		tv_available=(TextView) findViewById(R.id.tv_available);
		tv_freeze=(TextView) findViewById(R.id.tv_freeze);
		//listview
		lv=(ListView) findViewById(R.id.lv);
		lv.setAdapter(recordAdapter);
		
		// The request is sent from initViews, so httpInstance must already be assigned; the
		// session token is its only parameter.
		RequestParams profileParam = httpInstance.getRequestParams();
        profileParam.put("__session", httpInstance.getSession(this));
        httpInstance.post("/credit/credit", profileParam, integralInfoHander);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
		// Recharge and cash open separate screens without extras, and this screen stays on the
		// back stack.
		case R.id.tv_recharge:
			Intent intent=new Intent(IntegralRecordActivity.this,IntegralRechargeActivity.class);
			startActivity(intent);
			break;
		case R.id.tv_cash:
			Intent intent2=new Intent(IntegralRecordActivity.this,IntegralCashActivity.class);
			startActivity(intent2);
			break;
		case R.id.title_back:finish();break;
		  }
	}
	/**
	 * Reads its rows from the shared list field; setData replaces the whole list, and the caller
	 * must then notify the change.
	 */
	class RecordAdapter extends BaseAdapter{
		List<Map<String, Object>> list;
		Map<String, Object>  map;
		
		public RecordAdapter(){}
		public RecordAdapter(List<Map<String, Object>> list){
			
			this.list=list;
		}
        public void setData(List<Map<String, Object>> list){
        	this.list=list;
		}
		@Override
		public int getCount() {
			// A null list, as before the first response, counts as zero rows.
			return list != null ? list.size() : 0;
		}
		@Override
		public Object getItem(int position) {
			return list.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Reuses the recycled row and its ViewHolder when one is available, so findViewById
			// runs only when a row is first inflated.
			ViewHolder viewHolder = null;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.integral_list_item, null);

				viewHolder.ll_root = (LinearLayout) convertView.findViewById(R.id.ll_root);
				viewHolder.tv_date = (TextView) convertView.findViewById(R.id.tv_date);
				viewHolder.tv_content = (TextView) convertView.findViewById(R.id.tv_content);
				viewHolder.tv_records = (TextView) convertView.findViewById(R.id.tv_records);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			map=null;
			map=list.get(position);
			viewHolder.tv_date.setText(map.get("format_time").toString());
			String records = map.get("consume").toString();
			
			
			String type = map.get("type").toString();
			
			// Type codes 1 to 7 each select a label; any other value sets no text in this chain.
			if(type.equals("1")){
				viewHolder.tv_content.setText(getString(R.string.new_register));
			}
			else if(type.equals("2")){
				viewHolder.tv_content.setText(getString(R.string.complete_evaluate));
			}
			else if(type.equals("3")){
				viewHolder.tv_content.setText(getString(R.string.doctor_appointment));
			}
			else if(type.equals("4")){
				viewHolder.tv_content.setText(getString(R.string.miss));
			}
			else if(type.equals("5")){
				viewHolder.tv_content.setText(getString(R.string.integral_cash));
			}
			else if(type.equals("6")){
				viewHolder.tv_content.setText(getString(R.string.integral_recharge));
			}
			else if(type.equals("7")){
				viewHolder.tv_content.setText(getString(R.string.stop_clinic));
			}
			
			

			// The first character decides the style: "-30" is shown as is in green, while "50"
			// becomes "+50" in red, and the label takes the same colour.
			if(records.subSequence(0, 1).equals("-")){
				viewHolder.tv_records.setTextColor(getResources().getColor(R.color.green_text));
				viewHolder.tv_records.setText(records);
				viewHolder.tv_content.setTextColor(getResources().getColor(R.color.green_text));
			}else{
				viewHolder.tv_records.setTextColor(getResources().getColor(R.color.red_text));
				viewHolder.tv_records.setText("+"+records);
				viewHolder.tv_content.setTextColor(getResources().getColor(R.color.red_text));
			}
			LinearLayout.LayoutParams lp;
			// The first row gets 68dp of height and every other row 48dp, converted to pixels
			// through MethodsUtils.dip2px.
			if(position==0){
					lp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, MethodsUtils.dip2px(context, 68));
			}else{
				 lp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, MethodsUtils.dip2px(context, 48));
			}
			viewHolder.ll_root.setLayoutParams(lp);
			return convertView;

		}
		class ViewHolder {
			LinearLayout ll_root;
			TextView tv_date;
			TextView tv_content;
			TextView tv_records;
		}
	}

}

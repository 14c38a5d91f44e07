/*
 * Shows the doctors tied to the current session. initViews posts the session to /home/doctor, and
 * myDoctorsInfoHander fills the screen from the reply. A code 0 reply with a non-zero count shows
 * a count header, a patient summary built from "patients" and the doctor rows from "list" held in
 * MyDoctorsAdapter. A zero count shows only the no-data text. Tapping a row opens
 * DoctorDetailsActivity with that row's doctor_id.
 */
package com.zenrolia.android.activities.doctor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zenrolia.android.R;
import com.zenrolia.android.activities.BaseActivity;
import com.zenrolia.android.http.HttpInteractive;
import com.zenrolia.android.utils.JsonParser;
import com.zenrolia.android.widgets.circularimage.CircleImageView;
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

public class MyDoctors extends BaseActivity{
	TextView titleBack ;
	TextView titleDes ;
	TextView titleOpre ;
	ListView docotorsList;
	LinearLayout ll;
	TextView doctors_num;
	TextView separat_doctors;
	TextView tv_doctors_nodata;
	/**
	 * Set in onCreate before initViews, which posts the request through it.
	 */
	private HttpInteractive httpInstance;
	private Gson gson;
	private MyDoctorsAdapter myDoctorsAdapter;
	private DisplayImageOptions options;
    protected ImageLoader imageLoader = ImageLoader.getInstance();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		httpInstance=HttpInteractive.getInstance();
		gson=new Gson();
		myDoctorsAdapter=new MyDoctorsAdapter(getBaseContext());
		setContentView(R.layout.activity_my_doctors);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
		initViews();
		// The launcher icon is shown while an avatar loads, when its URL is empty and when loading
		// fails; rows read these options as getView draws them.
		options = new DisplayImageOptions
                .Builder()
                .showImageOnLoading(R.drawable.ic_launcher)
                .showImageForEmptyUri(R.drawable.ic_launcher)
                .showImageOnFail(R.drawable.ic_launcher)
                .build();
	}
	private void initViews(){
		titleBack = (TextView)findViewById(R.id.title_back);
		titleDes = (TextView)findViewById(R.id.title_desc);
		titleDes.setText(R.string.my_doctor);
		titleBack.setOnClickListener(this);
		doctors_num = (TextView)findViewById(R.id.doctors_num);
		separat_doctors = (TextView)findViewById(R.id.separat_doctors);
		tv_doctors_nodata = (TextView)findViewById(R.id.tv_doctors_nodata);
		ll = (LinearLayout)findViewById(R.id.my_doctors_layout);
		docotorsList = (ListView)ll.findViewById(R.id.doctors_list);
		docotorsList.setAdapter(myDoctorsAdapter);
		RequestParams profileParam = httpInstance.getRequestParams();
		profileParam.put("__session", httpInstance.getSession(this));
		// The reply is handled asynchronously by myDoctorsInfoHander, which fills the adapter that
		// was attached just above.
		httpInstance.post("/home/doctor", profileParam, myDoctorsInfoHander);
		docotorsList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent intent = new Intent(MyDoctors.this,
						DoctorDetailsActivity.class);
				// Rows are untyped maps from Gson, so doctor_id is read by key and turned to a
				// string; a numeric value arrives as a Double, so 12 becomes "12.0".
				intent.putExtra("doctor_id", ((Map) myDoctorsAdapter.getItem(position)).get("doctor_id").toString());
				startActivity(intent);
			}
		});
	}
	@Override
	public void onClick(View v) {
		// title_opera also closes the screen, but in this class only title_back is registered as a
		// click target.
		switch(v.getId()){
		case R.id.title_back:
			finish();
			break;
		case R.id.title_opera:
			finish();
			break;
			default:
				break;
				
		}
	}
	private AsyncHttpResponseHandler myDoctorsInfoHander = new AsyncHttpResponseHandler(){
		@Override
		public void onSuccess(int statusCode,Header[] header,byte[] responceResults){
			Object data = JsonParser.parse(statusCode, responceResults, MyDoctors.this);
			// Only a String result from JsonParser.parse is parsed, and any other result is
			// ignored. Codes other than 0 fall through the switch and leave the screen unchanged.
			if(data != null && data instanceof String){
				JSONTokener token = new JSONTokener((String)data);
				Log.e("wp", "MyDoctors data-->"+data);
				try{
					JSONObject object = (JSONObject) token.nextValue();
					int code = object.getInt("code");
					switch(code){
					case 0:
						// For a count of "2" the header reads mydoctor_count1 + "2" +
						// mydoctor_count2, while "0" switches to the no-data view; a non-numeric
						// count makes parseInt throw.
						String num = object.getString("count");
						if(Integer.parseInt(num)!=0){
							isShowUI(true);
							doctors_num.setText(getString(R.string.mydoctor_count1)+(num==null?" ":num)+getString(R.string.mydoctor_count2));
							// Both arrays are read as strings and parsed by Gson into untyped
							// maps, so numbers become Double and booleans Boolean, which
							// setPatientInfo and getView cast accordingly.
							List<Map<String,Object>> patientInfos = gson.fromJson(object.getString("patients"), new TypeToken<List<Map<String, Object>>>() {}.getType());
							setPatientInfo(patientInfos);
							
							List<Map<String,Object>> doctorList = gson.fromJson(object.getString("list"), new TypeToken<List<Map<String, Object>>>() {}.getType());
							myDoctorsAdapter.setData(doctorList);
							// setData only swaps the list reference; this call makes the ListView
							// redraw its rows from the new list.
							myDoctorsAdapter.notifyDataSetChanged();
						}else{
							isShowUI(false);
							
						}
						break;
					}
				}catch(JSONException exception){
					Log.e("PatientActivity", exception.getMessage());
				}
			} 
		}
		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			Log.e("HttpInteractive", "Http request failed, code " + statusCode + ", head " + headers + " ,error message:"
							+ error.getMessage());
	}
	};
	
	/**
	 * Toggles the no-data text against the count header, patient summary and list, so only one of
	 * the two states is visible.
	 */
	private void isShowUI(boolean show){
		Log.i("wp","isShowUI flag:" + show);
		if(show){
			tv_doctors_nodata.setVisibility(View.GONE);
			doctors_num.setVisibility(View.VISIBLE);
			separat_doctors.setVisibility(View.VISIBLE);
			docotorsList.setVisibility(View.VISIBLE);
		}else{
			tv_doctors_nodata.setVisibility(View.VISIBLE);
			doctors_num.setVisibility(View.GONE);
			separat_doctors.setVisibility(View.GONE);
			docotorsList.setVisibility(View.GONE);
		}
	}
	/**
	 * Builds one tab-separated line of name(count) pairs: [{patient_name:"A",
	 * patient_doctor_count:2.0}] gives "A(2)\t". Null or empty input sets empty text. The count is
	 * cast to Number because Gson yields Double.
	 */
	public void setPatientInfo(List<Map<String,Object>> lists){
		StringBuffer buffer = new StringBuffer();
		if(lists != null && lists.size() > 0){
			for(int i = 0 ; i < lists.size(); i++){
				buffer.append(lists.get(i).get("patient_name").toString()+"("+((Number) lists.get(i).get("patient_doctor_count")).intValue()+")"+"\t");
			}
		}
		separat_doctors.setText(buffer);
	}
	/**
	 * Holds the doctor list from the reply. list stays null until setData, and the single
	 * viewHolder field is reassigned on every getView call.
	 */
	class MyDoctorsAdapter extends BaseAdapter{
		List<Map<String,Object>> list;
		Context context;
		private ViewHolder viewHolder;
		Map<String,Object> map;
		public MyDoctorsAdapter(Context context){
			this.context = context; 
		}
		public void setData(List<Map<String,Object>> datas){
			this.list = datas;
		}
		@Override
		public int getCount() {
			return (list != null)?list.size():-1;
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
		public View getView(int position, View v, ViewGroup arg2) {
			// New rows inflate my_doctors_item and cache their views in a ViewHolder stored as the
			// tag. Recycled rows take the holder back from the tag, so the lookups run once per
			// row view.
			if(v == null){
				viewHolder = new ViewHolder();
				LayoutInflater inflater = LayoutInflater.from(context);
				v = inflater.inflate(R.layout.my_doctors_item, null);
				viewHolder.doctor_img = (CircleImageView) v.findViewById(R.id.doctor_icon);
				viewHolder.doctor_name = (TextView) v.findViewById(R.id.doctor_name);
				viewHolder.doctor_level = (TextView) v.findViewById(R.id.doctor_level);
				viewHolder.hospiatl_cotent = (TextView) v.findViewById(R.id.hospiatl_cotent);
				viewHolder.zhuan = (ImageView) v.findViewById(R.id.zhuan);
				viewHolder.shi = (ImageView) v.findViewById(R.id.shi);
				viewHolder.tv_mydoctor_patient_num = (TextView) v.findViewById(R.id.tv_mydoctor_patient_num);
				viewHolder.tv_mydoctor_patient_name = (TextView) v.findViewById(R.id.tv_mydoctor_patient_name);
				viewHolder.tv_mydoctor_patient_time = (TextView) v.findViewById(R.id.tv_mydoctor_patient_time);
				viewHolder.tv_mydoctor_patient_type = (TextView) v.findViewById(R.id.tv_mydoctor_patient_type);
				v.setTag(viewHolder);
			}else{
				viewHolder = (ViewHolder) v.getTag();
			}
			map = list.get(position);
			// Absent text fields fall back to a single space. The image URL is trimmed, so that
			// fallback becomes empty and the loader shows the showImageForEmptyUri icon.
			String imgUrl = map.get("doctor_img")!=null?map.get("doctor_img").toString():" ";
			String doctorName = map.get("doctor_name")!=null?map.get("doctor_name").toString():" ";
			String doctorTitle = map.get("doctor_title")!=null?map.get("doctor_title").toString():" ";
			String hospitalName = map.get("hospital_name")!=null?map.get("hospital_name").toString():" ";
			String departmentName = map.get("department_name")!=null?map.get("department_name").toString():" ";
			String doctorGoodat = MyDoctors.this.getText(R.string.doctor_good_at)+":"+(map.get("doctor_goodat") != null ?map.get("doctor_goodat").toString():" ");
			imageLoader.displayImage(imgUrl.trim(), viewHolder.doctor_img, options);
			viewHolder.doctor_name.setText(doctorName + "  "+ doctorTitle);
			viewHolder.doctor_level.setText(hospitalName+"-"+departmentName);
			viewHolder.hospiatl_cotent.setText(doctorGoodat);
			//判断是否是实名认证的医生
			String isVerify= map.get("is_verify") != null ? map.get("is_verify").toString() : "";
			// Only an is_verify of "3" shows the shi badge, and any other or absent value hides
			// it. Both branches set visibility because recycled rows keep the state of their
			// previous item.
			if(!isVerify.equals("3")){
				viewHolder.shi.setVisibility(View.GONE);
			}else{
				viewHolder.shi.setVisibility(View.VISIBLE);
			}
			// special_disease_comments is cast to boolean and unboxed to decide the zhuan badge,
			// so it has to be present as a Boolean.
			if(!(boolean) list.get(position).get("special_disease_comments")){
				viewHolder.zhuan.setVisibility(View.GONE);
			}else{
				 viewHolder.zhuan.setVisibility(View.VISIBLE);
			}
			// patient_count is cast to Number and truncated, so 4.0 gives "4" followed by the
			// patient_count string.
			String num = ((Number) map.get("patient_count")).intValue()+MyDoctors.this.getString(R.string.patient_count);
			String name = map.get("patient_name").toString();
			String time = map.get("patient_order_time").toString();
			// An empty outpatient_type_name is shown as four spaces; any other value is shown as
			// is.
			String type = map.get("outpatient_type_name").toString().equals("")?
					"    ":(map.get("outpatient_type_name").toString()+"");
			viewHolder.tv_mydoctor_patient_num.setText(num);
			viewHolder.tv_mydoctor_patient_name.setText(name);
			viewHolder.tv_mydoctor_patient_time.setText(time);
			viewHolder.tv_mydoctor_patient_type.setText(type);
			return v;
		}
		/**
		 * Per-row cache of the views getView fills, stored as each row view's tag.
		 */
		public class ViewHolder{
			CircleImageView doctor_img;
			TextView doctor_name;
			TextView doctor_level;
			TextView hospiatl_cotent;
			ImageView zhuan;
			ImageView shi;
			TextView tv_mydoctor_patient_num;
			TextView tv_mydoctor_patient_name;
			TextView tv_mydoctor_patient_time;
			TextView tv_mydoctor_patient_type;
		}
		
	}
	

}

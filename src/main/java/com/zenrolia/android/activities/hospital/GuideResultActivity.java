/*
 * Shows the outcome of the symptom guide and, when a disease was found, fetches and lists
 * recommended doctors and hospitals. If the launching intent reports data, it shows the disease
 * and department and posts guide_id, disease_id and the stored coordinates to "/guide/diseaserec".
 * The reply is turned into row maps that fill a two-page ViewPager, doctors first and hospitals
 * second. The tab labels, swipes and a sliding indicator image stay in step through onClick and
 * MyPageListener. Tapping a row opens that doctor's or hospital's detail screen, and quitting
 * closes every open guide step through finishGuide.
 */
package com.zenrolia.android.activities.hospital;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenrolia.android.R;
import com.zenrolia.android.activities.BaseActivity;
import com.zenrolia.android.activities.doctor.DoctorDetailsActivity;
import com.zenrolia.android.activities.doctor.DoctorListAdapter;
import com.zenrolia.android.activities.doctor.HospitalListAdapter;
import com.zenrolia.android.utils.JsonParser;
import com.zenrolia.android.utils.MethodsUtils;
import com.zenrolia.android.widgets.slideexpandablelistview.ActionSlideExpandableListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("InflateParams")
public class GuideResultActivity extends BaseActivity {
	TextView titleBack;
	TextView titleDes;
	TextView titleOper;
	TextView resultText;
	TextView guideRegisterText;
	Intent fromIntent;
	/**
	 * Read from the launching intent's "hasData" extra; when false no request is sent, so both
	 * lists stay without adapters.
	 */
	boolean hasData = false;
	/**
	 * Holds the two pager pages in order, index 0 doctors and index 1 hospitals; the tab clicks
	 * and the indicator offsets rely on that order.
	 */
	List<View> viewList = new ArrayList<View>();

	private TextView tv_best_doctor;// 推荐医生
	private TextView tv_near_hospital;// 附近医院
	private ImageView indicator;// 动画图片
	private ViewPager viewPager;
	private ListView lv_hospital;
	private ActionSlideExpandableListView lv_doctor;
	/**
	 * Page the indicator currently sits on; onPageSelected reads it as the animation start before
	 * replacing it.
	 */
	private int index;// 当前页序号
	/**
	 * Full display width in pixels; each page owns half of it for the indicator.
	 */
	private int screenW;// 屏幕宽度
	/**
	 * Created only when a successful reply arrives; the item click handlers read their row maps
	 * from these adapters.
	 */
	private HospitalListAdapter hospitalAdapter;
	private DoctorListAdapter doctorAdapter;
	/**
	 * 初始化Activity
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide_result);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);//加载自定义标题栏  
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		fromIntent = getIntent();
		hasData = fromIntent.getBooleanExtra("hasData", false);
		initViews();
	}

	private void initViews() {
		titleBack = (TextView) findViewById(R.id.title_back);
		titleDes = (TextView) findViewById(R.id.title_desc);
		titleOper = (TextView) findViewById(R.id.title_opera);
		resultText = (TextView) findViewById(R.id.guide_chat_bg);
		guideRegisterText = (TextView) findViewById(R.id.guide_register);
		titleOper.setVisibility(View.VISIBLE);
		titleDes.setText(R.string.guide_result_title);
		titleOper.setText(R.string.quit);
		String result = "";
		String register = "";
		// With no result, the register line becomes a button that closes the whole guide instead
		// of naming a department.
		if(!hasData){
			result = "竟然什么也没找到，你把我难倒了。。。。";
			register = "还是找家医院问问";
			guideRegisterText.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					finishGuide();
				}
			});
		}else{			
			result = getString(R.string.guide_maybe)+fromIntent.getStringExtra("disease_name");
			register = getString(R.string.please_register)+"【"+fromIntent.getStringExtra("department_name")+"】";
			// The request is asynchronous, so its reply is handled after initViews has finished
			// and assigned lv_doctor and lv_hospital below.
			getRecommendInfo();
		}
		resultText.setText(result);
		guideRegisterText.setText(register);
		titleBack.setOnClickListener(this);
		titleOper.setOnClickListener(this);
		
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		tv_best_doctor = (TextView) findViewById(R.id.tv_best_doctor);
		tv_near_hospital = (TextView) findViewById(R.id.tv_near_hospital);
		tv_best_doctor.setOnClickListener(this);
		tv_near_hospital.setOnClickListener(this);

		indicator = (ImageView) findViewById(R.id.indicator);

		// The doctor page must be added first and the hospital page second, to match the indexes
		// used in onClick.
		viewList.add(addFirstView());
		viewList.add(addSecondView());
		viewPager.setAdapter(new MyPagerAdapter(viewList));
		viewPager.setOnPageChangeListener(new MyPageListener());

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenW = dm.widthPixels;
		// The indicator is half the screen wide and 45 dp high converted to pixels; on a
		// 1080-pixel-wide screen it is 540 pixels wide, one slot per tab.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(screenW / 2, MethodsUtils.dip2px(this, 45));
		indicator.setLayoutParams(lp);
	}
	
	private View addFirstView() {
		View firstView = LayoutInflater.from(this).inflate(R.layout.viewpager_guide_doctor, null);
		lv_doctor = (ActionSlideExpandableListView)firstView.findViewById(R.id.lv_doctor);
		lv_doctor.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(GuideResultActivity.this,
						DoctorDetailsActivity.class);
				// Row maps come from DoctorJsonConvert, whose "id" key holds the doctor_id field.
				intent.putExtra("doctor_id", doctorAdapter.getlist()
						.get(position).get("id").toString());
				startActivity(intent);
			}
		});
		return firstView;
	}

	private View addSecondView() {
		View secondView = LayoutInflater.from(this).inflate(R.layout.viewpager_guide_hospital, null);
		lv_hospital = (ListView) secondView.findViewById(R.id.lv_hospital);
		lv_hospital.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(GuideResultActivity.this,
						HospitalDetailsActivity.class);
				// The id, avatar and level keys come from HospitalJsonConvert; a JSON null value
				// would be passed on as the text "null".
				intent.putExtra("hospital_id", hospitalAdapter.getlist()
						.get(position).get("id").toString());
				intent.putExtra("avatar", hospitalAdapter.getlist()
						.get(position).get("avatar").toString());
				intent.putExtra("level", hospitalAdapter.getlist()
						.get(position).get("level").toString());
				startActivity(intent);
			}
		});
		return secondView;
	}

	/**
	 * Keeps the same two page views for the pager's lifetime: destroyItem detaches a view and
	 * instantiateItem reattaches that same instance, so the view itself is the page key and
	 * isViewFromObject compares by identity.
	 */
	public class MyPagerAdapter extends PagerAdapter {
		List<View> viewList;

		public MyPagerAdapter(List<View> viewList) {
			this.viewList = viewList;
		}

		@Override
		public int getCount() {
			return viewList.size();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(viewList.get(position));
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(viewList.get(position));
			return viewList.get(position);
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

	}

	class MyPageListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageSelected(int position) {
			// 指示图片从上一页位置移动到选中页位置，每页宽度为半个屏幕
			TranslateAnimation animation;
			// The start x uses the old index, so it must be computed before index is updated; with
			// screenW 1080, going from page 0 to page 1 slides from 0 to 540 pixels, and
			// setFillAfter keeps the image at 540 afterwards.
			animation = new TranslateAnimation(index * (screenW / 2), position
					* (screenW / 2), 0, 0);
			index = position;
			animation.setFillAfter(true);
			animation.setDuration(300);
			indicator.startAnimation(animation);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_best_doctor:
			// Changing pages this way also fires onPageSelected, so the indicator moves just as it
			// does on a swipe.
			viewPager.setCurrentItem(0);
			break;
		case R.id.tv_near_hospital:
			viewPager.setCurrentItem(1);
			break;
		// Back and quit both close the whole guide chain, not just this screen.
		case R.id.title_back:
			finishGuide();
			break;
		case R.id.title_opera:
			finishGuide();
			break;
		}
	}
	
	/**
	 * Finishes each listed guide step that still has a static INSTANCE, then this activity, so the
	 * user leaves the guide in one step; the null checks cover steps that were never opened.
	 */
	private void finishGuide(){
		if(AskMoreActivity.INSTANCE!=null){
			AskMoreActivity.INSTANCE.finish();
		}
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
		finish();
	}
	
	/*
	 * 网络请求
	 */
	private AsyncHttpResponseHandler handle = new AsyncHttpResponseHandler() {

		@Override
		public void onSuccess(int statusCode, Header[] datas, byte[] arg2) {
			// JsonParser.parse turns the status and body into a result; only a result that is
			// neither null nor an Integer is read as JSON, and the others leave the lists
			// untouched.
			Object object = JsonParser.parse(statusCode, arg2,
					GuideResultActivity.this);
			if (object instanceof Integer) {

			} else if (object == null) {

			} else if (!(object instanceof Integer)) {
				try {
					JSONObject obj = new JSONObject(object.toString());

					Log.i("resulta", object.toString() + "::");
					// Only code 0 fills the lists. Hospitals are parsed and shown before doctors,
					// so a JSONException in the doctor array still leaves the hospital list in
					// place.
					if (obj.getInt("code") == 0) {
						JSONArray hospital = new JSONArray(obj.getString("hospital"));
						hospitalAdapter = new HospitalListAdapter(GuideResultActivity.this,
								HospitalJsonConvert(hospital));
						lv_hospital.setAdapter(hospitalAdapter);
						JSONArray doctor = new JSONArray(obj.getString("doctor"));
						doctorAdapter = new DoctorListAdapter(GuideResultActivity.this,
								DoctorJsonConvert(doctor));
						lv_doctor.setAdapter(doctorAdapter);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onFailure(int arg0, Header[] arg1, byte[] arg2,
				Throwable arg3) {
		}
	};
	/*
	 * 获取推荐的医生和医院
	 */
	private void getRecommendInfo(){
		// Coordinates come from the "locationinfo" preferences as strings and are sent empty when
		// never stored; guide_id and disease_id fall back to 0 when the intent lacks them.
		SharedPreferences sp = getSharedPreferences("locationinfo", MODE_PRIVATE);
		RequestParams param = httpInstance.getRequestParams();
		param.put("guide_id", getIntent().getIntExtra("guide_id", 0));
		param.put("disease_id", getIntent().getIntExtra("disease_id", 0));
		param.put("lng", sp.getString("longitude", ""));
		param.put("lat", sp.getString("latitude", ""));
		Log.i("param", getIntent().getIntExtra("guide_id", 0)+"-"+getIntent().getIntExtra("disease_id", 0)+"-"+sp.getString("longitude", "")+"-"+sp.getString("latitude", ""));
		httpInstance.post("/guide/diseaserec", param, handle);
		
	}
	/*
	 * 医生json解析
	 */
	private List<Map<String, Object>> DoctorJsonConvert(JSONArray messageArray)
			throws JSONException {
		// Maps each doctor object to a row map keyed as the adapter and click handler expect;
		// JSONObject.get throws on any missing field, so one incomplete entry aborts the whole
		// list.
		List<Map<String, Object>> list = new ArrayList<>();
		for (int i = 0; i < messageArray.length(); i++) {
			JSONObject tempObj = messageArray.getJSONObject(i);
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("id", tempObj.get("doctor_id"));
			map.put("avatar", tempObj.get("avatar"));
			map.put("name", tempObj.get("doctor_name"));
			map.put("hospital", tempObj.get("hospital_name"));
			map.put("department", tempObj.get("department_name"));
			map.put("goodat", tempObj.get("doctor_goodat"));
			map.put("expert", tempObj.get("is_experts"));
			map.put("verift", tempObj.get("is_verify"));
			map.put("job", tempObj.get("doctor_title"));
			map.put("op_date", tempObj.get("outpatient_date"));
			map.put("comment", tempObj.get("speciality_disease"));
			list.add(map);
		}
		return list;
	}
	/*
	 * 医院json解析
	 */
	private List<Map<String, Object>> HospitalJsonConvert(JSONArray messageArray)
			throws JSONException {
		// Same scheme as DoctorJsonConvert for hospitals; "area" joins province and city with a
		// dash, so province "A" and city "B" give "A-B".
		List<Map<String, Object>> list = new ArrayList<>();
		for (int i = 0; i < messageArray.length(); i++) {
			JSONObject tempObj = messageArray.getJSONObject(i);
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("id", tempObj.get("hospital_id"));
			map.put("avatar", tempObj.get("avatar"));
			map.put("name", tempObj.get("hospital_name"));
			map.put("level", tempObj.get("hospital_level"));
			map.put("safe", tempObj.get("is_insurance"));
			map.put("distance", tempObj.get("distance"));
			map.put("area",
					tempObj.get("province") + "-" + tempObj.get("city"));
			list.add(map);
		}
		return list;
	}
}

/*
 * Shows one doctor's profile: a header with name, title, patient and follower counts, badges and
 * avatar, above a three-tab pager for introduction, appointments and reviews. onCreate reads the
 * doctor id from the intent, binds the views, then posts a detail request. The reply fills the
 * header and, on the first load only (type 0), builds the pager. The follow button sends a follow
 * or an unfollow request depending on attentionId, which the detail reply sets and each successful
 * toggle updates. A result code of 3 from a child activity reloads the details with type 1, so the
 * header refreshes while the existing pager and fragments stay.
 */
package com.zenrolia.android.activities.doctor;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrolia.android.R;
import com.zenrolia.android.activities.person.PersonPagerAdapter;
import com.zenrolia.android.beans.Doctordetail;
import com.zenrolia.android.framework.MedicalApplication;
import com.zenrolia.android.http.HttpInteractive;
import com.zenrolia.android.utils.JsonParser;
import com.zenrolia.android.utils.MethodsUtils;
import com.zenrolia.android.widgets.CustomeredProgressDialog;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import org.apache.http.Header;

/**
 * 医生详情
 */
public class DoctorDetailsActivity extends FragmentActivity implements View.OnClickListener {
	TextView introTextView, proTextView, apprTextView;// 三个标签
	private ImageView indicator;// 动画图片
	private ImageView doctor_head;//头像
	private ImageView doctor_zhuan;//专家图标
	private ImageView doctor_shi;//认证图标
	private TextView person_name;//名字
	private TextView doctor_intergral;//头衔
	private TextView doctor_user;//患者人数
	private TextView doctor_fans;//关注数
	ImageView doctor_attention;
	
	private DisplayImageOptions options;
	private int pageIndex = 0;// "标签页移动动画"的第几页
	ViewPager doctor_contentPager;// 页卡内容

	DoctorIntroduceFragment introduceFragment;// 医生介绍
	DoctorAppointmentFragment doctorAppointmentFragment;// 预约情况
	DoctorAppraiseFragment doctorAppraiseFragment;// 患者评价

	String doctor_id;
	FragmentManager fm;
	/**
	 * Static, so every instance shares it; onCreate resets it to false, and the page listener
	 * requests appointments on tab 1 only while it is still false.
	 */
	public static boolean isLoadComplete = false;// 预约情况是否已经加载完成
	ArrayList<Fragment> fragmentsList = new ArrayList<Fragment>();
	
	/**
	 * The detail reply handler reads this when the reply arrives, so it sees the value from the
	 * latest initHttpRequest call; only 0 builds the pager.
	 */
	private int type;//0首次加载页面，1刷新状态
	/**
	 * onClick uses it to choose between go_attention and cancel_attention, and cancel_attention
	 * sends it as the "id" parameter.
	 */
	private int attentionId;//关注id，为0代表未关注
	private Doctordetail doctordetail;//整个对象
	ProgressDialog dialog;
	Gson gson;
	TextView title_back, title_desc, title_opera;
	Resources rs;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom title feature must be requested before setContentView, and its layout can
		// only be set with setFeatureInt after the content is set.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.doctor_main);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
		isLoadComplete = false;
		// If this extra is missing, initHttpRequest, go_attention and cancel_attention send no
		// request.
		doctor_id = getIntent().getStringExtra("doctor_id");
		initView();
		initHttpRequest(0);
	}

	/**
	 * 初始化系统ui组件
	 */
	public void initView() {
		rs=getResources();
		gson=new Gson();
		options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.head_empty)
				.showImageForEmptyUri(R.drawable.head_empty)
				.showImageOnFail(R.drawable.head_empty)
				.cacheInMemory(true)
				.build();
		
		title_back = (TextView) findViewById(R.id.title_back);
		title_desc = (TextView) findViewById(R.id.title_desc);
		title_opera = (TextView) findViewById(R.id.title_opera);
		title_back.setVisibility(View.VISIBLE);
		title_back.setOnClickListener(this);
		introTextView = (TextView) findViewById(R.id.doctor_intro);
		proTextView = (TextView) findViewById(R.id.doctor_pro);
		apprTextView = (TextView) findViewById(R.id.doctor_appraise);
		introTextView.setOnClickListener(this);
		proTextView.setOnClickListener(this);
		apprTextView.setOnClickListener(this);

		indicator = (ImageView) findViewById(R.id.indicator);
		// The indicator is one third of the screen wide, one tab's width, matching the offset used
		// in pageChangeAnimation; on a 1080 px wide screen it is 360 px.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(MethodsUtils.getScreenMetrics(this).widthPixels / 3, MethodsUtils.dip2px(this, 45));
		indicator.setLayoutParams(lp);


		doctor_head = (ImageView) findViewById(R.id.doctor_head);
		doctor_zhuan= (ImageView) findViewById(R.id.doctor_zhuan);
		doctor_shi= (ImageView) findViewById(R.id.doctor_shi);
		person_name = (TextView) findViewById(R.id.person_name);
		doctor_intergral = (TextView) findViewById(R.id.doctor_intergral);
		doctor_user = (TextView) findViewById(R.id.doctor_user);
		doctor_fans = (TextView) findViewById(R.id.doctor_fans);
		doctor_attention = (ImageView) findViewById(R.id.doctor_attention);
		doctor_attention.setOnClickListener(this);
	}

	/**
	 * 请求网络
	 */
	public void initHttpRequest(int type) {
		this.type=type;
		// The dialog is created on the first request and reused afterwards; go_attention and
		// cancel_attention only show it if it already exists.
		if(dialog==null){
			dialog = CustomeredProgressDialog.show(new Handler(), this, null, getString(R.string.isloading));
		}else{
			dialog.show();
		}
		
		if (doctor_id != null) {
			RequestParams param = HttpInteractive.getInstance().getRequestParams();
			param.put("doctor_id", doctor_id);
			param.put("__session", HttpInteractive.getInstance().getSession(this));
			HttpInteractive.getInstance().post("/doctor/getdoctordetail", param, mHander);
		}
	}

	/**
	 * One handler serves both the first load and every refresh; which of the two it handles is
	 * decided by the type field, not by the request.
	 */
	private AsyncHttpResponseHandler mHander = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(int statusCode, Header[] header, byte[] responceResults) {
			dialog.dismiss();
			Object result = JsonParser.parse(statusCode, responceResults, DoctorDetailsActivity.this);
			// An Integer result leaves the screen unchanged; only a String body is read as
			// details.
			if (result instanceof Integer) {

			} else if (result != null && result instanceof String) {
				Log.i("result", result + "doctorDetails");
				JsonObject jsonObject = JsonParser.getJsonObject((String) result).getAsJsonObject("detail");
				doctordetail = gson.fromJson(jsonObject, Doctordetail.class);
				// Header and pager are set only when details with at least one link came (a reply
				// with no "detail", such as an unknown doctor's, gives none); go_attention reads the
				// first link's hospital_id.
				if (doctordetail == null || doctordetail.getDoctor_link() == null || doctordetail.getDoctor_link().size() == 0) {

				} else {
					setDetails(doctordetail);
					if(type==0)
					initViewPager(doctordetail);
				}
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
			dialog.dismiss();
		}
	};
	
	/**
	 * 设置信息
	 * @param dt
	 */
	public void setDetails(Doctordetail dt){
		if(dt!=null){
			title_desc.setText(dt.getDoctor_name()+rs.getString(R.string.doctor_title));
			person_name.setText(dt.getDoctor_name()+"");
			doctor_intergral.setText(dt.getDoctor_title());
			doctor_user.setText(rs.getString(R.string.doctor_paint)+dt.getPatient_num());
			doctor_fans.setText(rs.getString(R.string.doctor_fans)+dt.getAttention_num());
			String icon_url=dt.getAvatar();
			// Each badge is shown only when its field is exactly the string "1"; any other value,
			// including null, hides it with INVISIBLE, which keeps its space in the layout.
			if("1".equals(dt.getIs_experts())){
				doctor_zhuan.setVisibility(View.VISIBLE);
			}else{
				doctor_zhuan.setVisibility(View.INVISIBLE);
			}
			if("1".equals(dt.getIs_verify())){
				doctor_shi.setVisibility(View.VISIBLE);
			}else{
				doctor_shi.setVisibility(View.INVISIBLE);
			}
			ImageLoader.getInstance().displayImage(icon_url, doctor_head, options);
			attentionId=dt.getAttention_id();
			// An id of 0 means the doctor is not followed, so the follow icon is shown; any other
			// id shows the unfollow icon.
			if(attentionId==0){
				doctor_attention.setImageResource(R.drawable.attention);
			}else{
				doctor_attention.setImageResource(R.drawable.attention_cancel);
			}
		}
	}

	/**
	 * 初始化 ViewPager
	 */
	public void initViewPager(Doctordetail doctordetail) {
		doctor_contentPager = (ViewPager) findViewById(R.id.doctor_viewpager);
		// A limit of 2 keeps both neighbours of any page alive, so all three pages stay in memory
		// and switching tabs does not tear them down.
		doctor_contentPager.setOffscreenPageLimit(2);
		fragmentsList = new ArrayList<Fragment>();
		introduceFragment = new DoctorIntroduceFragment();// 医生介绍
		doctorAppointmentFragment = new DoctorAppointmentFragment(doctor_id);// 预约情况
		doctorAppraiseFragment = new DoctorAppraiseFragment(doctor_id);// 患者评价
		
		fm = getSupportFragmentManager();
		fragmentsList.add(introduceFragment);
		fragmentsList.add(doctorAppointmentFragment);
		fragmentsList.add(doctorAppraiseFragment);
		PersonPagerAdapter fragmentadapter = new PersonPagerAdapter(fm, fragmentsList);
		doctor_contentPager.setAdapter(fragmentadapter);
		// After a restart the pager shows the fragments that the system re-created, so the fields
		// are pointed at the fragments it holds.
		fragmentadapter.startUpdate(doctor_contentPager);
		introduceFragment = (DoctorIntroduceFragment) fragmentadapter.instantiateItem(doctor_contentPager, 0);
		doctorAppointmentFragment = (DoctorAppointmentFragment) fragmentadapter.instantiateItem(doctor_contentPager, 1);
		doctorAppraiseFragment = (DoctorAppraiseFragment) fragmentadapter.instantiateItem(doctor_contentPager, 2);
		fragmentadapter.finishUpdate(doctor_contentPager);
		// The current_page extra picks the starting tab (default 0); the animation then slides the
		// indicator from pageIndex 0 to that tab.
		doctor_contentPager.setCurrentItem(getIntent().getIntExtra("current_page", 0));
		pageChangeAnimation(getIntent().getIntExtra("current_page", 0));// 切换动画
		// With external_reference set, appointments are requested at once, whichever tab is
		// showing.
		if (getIntent().getBooleanExtra("external_reference", false)) {
			doctorAppointmentFragment.getHttpRequest();

		}

		doctor_contentPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			public void onPageScrollStateChanged(int arg0) {
			}

			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			public void onPageSelected(int position) {
				pageChangeAnimation(position);// 切换动画
				// Tab 1 requests appointments only until isLoadComplete turns true, so returning
				// to the tab later does not reload them.
				if (position == 1 && isLoadComplete == false) {
					doctorAppointmentFragment.getHttpRequest();// 加载预约情况
				}
			}
		});
		// This runs after the fields were pointed at the adapter's fragments, so the details reach
		// the introduction page that is actually displayed.
		introduceFragment.setDoctorDetail(doctordetail);
	}

	/**
	 * 显示页卡的动画
	 */
	private void pageChangeAnimation(int position) {
		// The slide runs from the old tab to the new one: on a 1080 px screen, going from tab 0 to
		// tab 2 moves from x 0 to x 720. pageIndex is updated before the animation starts, so the
		// next move begins from here; setFillAfter keeps the indicator at its end position.
		int offset = MethodsUtils.getScreenMetrics(this).widthPixels / 3;
		Animation animation = new TranslateAnimation(pageIndex * offset, position * offset, 0, 0);
		pageIndex = position;
		animation.setFillAfter(true);
		animation.setDuration(200); // 设置动画时间为200毫秒
		indicator.startAnimation(animation);// 开始动画
	}
	
	/**
	 * 关注
	 */
	public void go_attention(){
		if(dialog!=null){
			dialog.show();
		}
		if (doctor_id != null) {
			Log.i("doctor_id",doctor_id+"::");
			RequestParams param = HttpInteractive.getInstance().getRequestParams();
			param.put("__session", HttpInteractive.getInstance().getSession(this));
			param.put("attention_type", 1);
			// The doctor id sent comes from the loaded details rather than the intent extra, so
			// the details must already be there; the pager check in onClick holds the button back
			// until they are.
			param.put("doctor_id", doctordetail.getDoctor_id());
			param.put("hospital_id", doctordetail.getDoctor_link().get(0).getHospital_id());
			HttpInteractive.getInstance().post("/attention/pay", param, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] header, byte[] responceResults) {
					dialog.dismiss();
					// The button was disabled in onClick to block repeated taps; success and
					// failure both enable it again.
					doctor_attention.setEnabled(true);
					Object result = JsonParser.parse(statusCode, responceResults, DoctorDetailsActivity.this);
					if (result instanceof Integer) {

					} else if (result != null && result instanceof String) {
						Log.i("result", result + "attention");
						JsonObject object=JsonParser.getJsonObject((String) result);
						int code=object.get("code").getAsInt();
						// A code of 0 means success: the "id" from the reply is kept as
						// attentionId, so the next tap unfollows, and a broadcast announces the
						// change.
						if(code==0){
							Toast.makeText(DoctorDetailsActivity.this, getString(R.string.attention_success), Toast.LENGTH_SHORT).show();
							attentionId=JsonParser.getJsonObject((String) result).get("id").getAsInt();
							doctor_attention.setImageResource(R.drawable.attention_cancel);
							sendBroadcast(new Intent("com.android.refresh_doctor_attention"));
						}else{
							Toast.makeText(DoctorDetailsActivity.this, getString(R.string.attention_failed), Toast.LENGTH_SHORT).show();
						}
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
					dialog.dismiss();
					doctor_attention.setEnabled(true);
				}
			});
		}
	}
	
	/**
	 * 取消关注
	 */
	public void cancel_attention(){
		if(dialog!=null){
			dialog.show();
		}
		if (doctor_id != null) {
			RequestParams param = HttpInteractive.getInstance().getRequestParams();
			param.put("__session", HttpInteractive.getInstance().getSession(this));
			param.put("id", attentionId);
			HttpInteractive.getInstance().post("/attention/cancel", param, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] header, byte[] responceResults) {
					dialog.dismiss();
					doctor_attention.setEnabled(true);
					Object result = JsonParser.parse(statusCode, responceResults, DoctorDetailsActivity.this);
					if (result instanceof Integer) {

					} else if (result != null && result instanceof String) {
						Log.i("result", result + "attention");
						JsonObject object=JsonParser.getJsonObject((String) result);
						int code=object.get("code").getAsInt();
						if(code==0){
							Toast.makeText(DoctorDetailsActivity.this, getString(R.string.attention_cancel_success), Toast.LENGTH_SHORT).show();		
							// Resetting the id to 0 makes the next tap a follow; an unfollow
							// raises the MedicalApplication.NEED_REFRESH_ATTENTION flag instead of
							// sending a broadcast.
							attentionId=0;
							doctor_attention.setImageResource(R.drawable.attention);
							MedicalApplication.NEED_REFRESH_ATTENTION=true;
						}else{
							Toast.makeText(DoctorDetailsActivity.this, getString(R.string.attention_cancel_failed), Toast.LENGTH_SHORT).show();
						}
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
					dialog.dismiss();
					doctor_attention.setEnabled(true);
				}
			});
		}
	}

	public void onClick(View v) {
		// Tabs and the follow button need the details, whose arrival also builds the pager.
		if (doctor_contentPager == null && v != title_back) {
			return;
		}
		if (v == introTextView) {
			doctor_contentPager.setCurrentItem(0);
		} else if (v == proTextView) {
			doctor_contentPager.setCurrentItem(1);
		} else if (v == apprTextView) {
			doctor_contentPager.setCurrentItem(2);
		}else if(v.getId()==R.id.doctor_attention){
			doctor_attention.setEnabled(false);
			if(attentionId==0){
				go_attention();
			}else{
				cancel_attention();
			}
		}

		// The back button is handled after the chain, and the guard above lets it through even
		// before the pager exists.
		if (v == title_back) {
			finish();
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	
		// For result code 3, tab 0 reloads the details and tab 1 reloads both appointments and
		// details; on tab 2 nothing is reloaded. Because the reload uses type 1, the existing
		// pager is kept.
		if (resultCode == 3) {
			if (doctor_contentPager.getCurrentItem() == 0) {
				initHttpRequest(1);
			} else if (doctor_contentPager.getCurrentItem() == 1) {
				doctorAppointmentFragment.getHttpRequest();
				initHttpRequest(1);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}

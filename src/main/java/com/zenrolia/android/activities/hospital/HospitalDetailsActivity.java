/*
 * Shows one hospital's detail screen, with the hospital id taken from the launching Intent. It
 * builds a three-page ViewPager of introduction, doctor and appraisal fragments, then posts a
 * detail request. The response fills the header views, background image and attention icon, and is
 * handed to every fragment. Tab taps and page swipes both update the tab highlight. The attention
 * button sends either a follow or a cancel request depending on currentAttentionId, and a child
 * result code of 3 repeats the detail request.
 */
package com.zenrolia.android.activities.hospital;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrolia.android.R;
import com.zenrolia.android.activities.GuideAdvisoryActivity;
import com.zenrolia.android.activities.RegularClinicReservation;
import com.zenrolia.android.activities.person.PersonPagerAdapter;
import com.zenrolia.android.beans.HospitalInfo;
import com.zenrolia.android.framework.MedicalApplication;
import com.zenrolia.android.http.HttpInteractive;
import com.zenrolia.android.utils.JsonParser;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;

import org.apache.http.Header;

/**
 * 医院详情页面
 */
public class HospitalDetailsActivity extends FragmentActivity implements View.OnClickListener {

    /**
     * Reused by the detail response handler to map the JSON record onto HospitalInfo.
     */
    Gson gson;

    TextView title_back;
    TextView title_desc;
    TextView title_opera;
    /**
     * Tab and action views: the first three select pager pages, consult and clinic open other
     * activities.
     */
    TextView apprTextView;
    TextView introTextView;
    TextView proTextView;
    TextView consultTextView;
    TextView clinicTextView;
    TextView hospital_name;
    TextView hospital_lev;
    TextView hospital_user;
    /**
     * Shows the attention drawable when currentAttentionId is 0 and attention_cancel otherwise;
     * tapping it sends the matching request.
     */
    ImageView hospital_attention;
    /**
     * Header layout whose background is replaced by the downloaded hospital avatar.
     */
    RelativeLayout hospital_top_info;
    TextView hospital_attention_text;
    /**
     * Support fragment manager handed to the pager adapter that hosts the three fragments.
     */
    FragmentManager fm;
    HospitalIntroduceFragment introduceFragment;
    HospitalDoctorFragment doctorFragment;
    HospitalAppraiseFragment appraiseFragment;
    /**
     * Position in this list is the page index; initViewPager replaces this instance with a new
     * list.
     */
    ArrayList<Fragment> fragmentsList = new ArrayList<Fragment>();
    ViewPager hospital_contentPager;
    /**
     * Used as the offscreen page limit; with three pages, a limit of 2 keeps both other pages
     * alive from any page, so no fragment is destroyed by swiping.
     */
    int cachePageNum = 2;

    /**
     * Avatar URL from the last detail response; stays empty until then and is forwarded to the
     * consult screen.
     */
    String imgurlString = "";

    /**
     * 当前关注Id
     */
    int currentAttentionId;

    ImageView attentionView;
    /**
     * 加载的显示option
     */
    DisplayImageOptions options;

    /**
     * String id from the Intent; when null, startRequest, go_attention and cancelAttention send
     * nothing.
     */
    String hospital_id;

    /**
     * Null until a detail response succeeds; page selection forwards it to fragments even while
     * still null.
     */
    HospitalInfo hospital_info;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gson = new Gson();

        // Android requires the window feature to be requested before setContentView, and
        // setFeatureInt to come after it.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.hospital_main);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
                R.layout.custom_title);

        Intent intent = getIntent();
        // Must be read before initViewPager, because the doctor and appraisal fragments receive it
        // in their constructors.
        hospital_id = intent.getStringExtra("hospital_id");

        title_back = (TextView) findViewById(R.id.title_back);
        title_desc = (TextView) findViewById(R.id.title_desc);
        title_opera = (TextView) findViewById(R.id.title_opera);
        hospital_top_info = (RelativeLayout) findViewById(R.id.hospital_top_info);

        title_back.setVisibility(View.VISIBLE);
        title_back.setOnClickListener(this);
        title_desc.setText(getString(R.string.hospital_intro));

        fm = this.getSupportFragmentManager();

        initImageLoader();
        initView();
        initViewPager();
        // Runs last because mHander writes to header views and fragments that initView and
        // initViewPager create.
        startRequest(HttpInteractive.getInstance().getSession(this));
    }

    /**
     * Posts the session and hospital id to the detail endpoint; the result is handled
     * asynchronously by mHander.
     */
    public void startRequest(String session) {
        if (hospital_id != null) {
            RequestParams param = HttpInteractive.getInstance().getRequestParams();
            param.put("__session", session);
            param.put("hospital_id", hospital_id);
            HttpInteractive.getInstance().post("/hospital/gethospitaldetail", param, mHander);
        }
    }

    /**
     * Shared by startRequest for both the first load and the reload in onActivityResult.
     */
    private AsyncHttpResponseHandler mHander = new AsyncHttpResponseHandler() {

        @Override
        public void onSuccess(int statusCode, Header[] header,
                              byte[] responceResults) {

            // An Integer result is treated as "no data", and only a String is parsed as the JSON
            // body; any other value, including null, leaves the screen unchanged.
            Object data = JsonParser.parse(statusCode, responceResults,
                    HospitalDetailsActivity.this);
            if (data instanceof Integer) {
                introduceFragment.OnInputHospitalInfo(null);

            } else if (data != null && data instanceof String) {

                // The hospital record is the object under the "list" member of the response.
                JsonObject detailJson = JsonParser.getJsonObject((String) data)
                        .get("list").getAsJsonObject();

                hospital_info = gson.fromJson(detailJson, HospitalInfo.class);
                imgurlString = hospital_info.getAvatar();
                // Starts an asynchronous fetch; the header background changes later, inside the
                // image listener.
                loadImageAsync(hospital_top_info, imgurlString);
                String nameString = hospital_info.getHospital_name();
                String userString = hospital_info.getPatient_num();
                String attentionString = hospital_info.getAttention_num();
                // Null fields are shown as empty text instead of the word "null"; counts get their
                // label prefix either way.
                hospital_name.setText(nameString == null ? "" : nameString);
                hospital_lev.setText(hospital_info.getHospital_level() != null ? hospital_info.getHospital_level() : "");
                hospital_user.setText("患者：" + (userString == null ? "" : userString));
                hospital_attention_text.setText("关注：" + (attentionString == null ? "" : attentionString));

                // An attention id of 0 means the hospital is not followed; any other value is the
                // record that cancelAttention would remove.
                currentAttentionId = hospital_info.getAttention_id();
                if (currentAttentionId == 0) {
                    hospital_attention.setImageResource(R.drawable.attention);
                } else {
                    hospital_attention.setImageResource(R.drawable.attention_cancel);
                }

                // All three fragments receive the same HospitalInfo instance.
                introduceFragment.OnInputHospitalInfo(hospital_info);
                appraiseFragment.OnInputHospitalInfo(hospital_info);
                doctorFragment.OnInputHospitalInfo(hospital_info);

            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers,
                              byte[] responseBody, Throwable error) {
            // On a failed request only the introduction fragment is notified, with null; the other
            // two keep their current state.
            introduceFragment.OnInputHospitalInfo(null);

        }
    };

    /**
     * 初始化ImageLoader
     */
    public void initImageLoader() {

        // No placeholder images for loading, empty URI or failure, and no memory caching, so the
        // header shows its prior background until a bitmap arrives.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(null)
                .showImageForEmptyUri(null)
                .showImageOnFail(null)
                .cacheInMemory(false)
                .build();
    }

    /**
     * 加载图片
     */
    public void loadImageAsync(final View v, String uri) {
        Log.e("SPF", "uri-->" + uri);
        // Returns without loading when the view or URI is null, leaving the current background in
        // place.
        if (v == null || uri == null) {
            return;
        }

        // loadImage hands the bitmap to the listener instead of binding an ImageView, so it can
        // become the view's background drawable.
        ImageLoader.getInstance().loadImage(uri,
                options, new ImageLoadingListener() {

                    @Override
                    public void onLoadingStarted(String imageUri, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view,
                                                FailReason failReason) {
                        // A failed load clears the background to transparent.
                        v.setBackgroundColor(Color.TRANSPARENT);
                    }

                    @SuppressWarnings("deprecation")
                    @Override
                    public void onLoadingComplete(String imageUri, View view,
                                                  Bitmap loadedImage) {
                        // A null bitmap leaves the background as it was.
                        if (loadedImage != null) {
                            Drawable imgDrawable = new BitmapDrawable(
                                    getResources(), loadedImage);
                            v.setBackgroundDrawable(imgDrawable);
                        }
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {

                    }
                });

    }

    /**
     * Binds the header and tab views and registers this activity as their click listener; must run
     * before anything calls changeBarBackground.
     */
    public void initView() {
        introTextView = (TextView) findViewById(R.id.hospital_intro);
        proTextView = (TextView) findViewById(R.id.hospital_pro);
        apprTextView = (TextView) findViewById(R.id.hospital_appraise);
        consultTextView = (TextView) findViewById(R.id.hospital_consult);
        clinicTextView = (TextView) findViewById(R.id.hospital_clinic);
        hospital_attention = (ImageView) findViewById(R.id.hospital_attention);
        hospital_name = (TextView) findViewById(R.id.hospital_name);
        hospital_lev = (TextView) findViewById(R.id.hospital_lev);
        hospital_user = (TextView) findViewById(R.id.hospital_user);
        hospital_attention_text = (TextView) findViewById(R.id.hospital_attention_text);

        introTextView.setOnClickListener(this);
        proTextView.setOnClickListener(this);
        apprTextView.setOnClickListener(this);
        consultTextView.setOnClickListener(this);
        clinicTextView.setOnClickListener(this);
        hospital_attention.setOnClickListener(this);

        // Highlights the first tab to match the pager's starting page 0.
        changeBarBackground(0);
    }

    public void initViewPager() {
        hospital_contentPager = (ViewPager) findViewById(R.id.hospital_viewpager);

        fragmentsList = new ArrayList<Fragment>();

        introduceFragment = new HospitalIntroduceFragment();
        // Only the appraisal and doctor fragments are built with the hospital id; the introduction
        // fragment gets its data from OnInputHospitalInfo alone.
        appraiseFragment = new HospitalAppraiseFragment(hospital_id);
        doctorFragment = new HospitalDoctorFragment(hospital_id);

        // Order here sets page indexes 0 introduction, 1 doctors, 2 appraisals, which
        // changeBarBackground, onClick and onPageSelected all assume.
        fragmentsList.add(introduceFragment);
        fragmentsList.add(doctorFragment);
        fragmentsList.add(appraiseFragment);

        PersonPagerAdapter fragmentadapter = new PersonPagerAdapter(fm,
                fragmentsList);
        hospital_contentPager.setAdapter(fragmentadapter);
        hospital_contentPager.setOffscreenPageLimit(cachePageNum);

        hospital_contentPager.setCurrentItem(0);
        // Keeps the tab highlight in step with swipes and re-sends hospital_info to the fragment
        // that became visible.
        hospital_contentPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {

                changeBarBackground(position);

                if (position == 0) {
                    introduceFragment.OnInputHospitalInfo(hospital_info);
                } else if (position == 2) {
                    appraiseFragment.OnInputHospitalInfo(hospital_info);
                } else if (position == 1) {
                    doctorFragment.OnInputHospitalInfo(hospital_info);
                }
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }
        });
    }

    /**
     * Marks the selected tab with a transparent background and the others with blue; for example,
     * position 1 makes proTextView transparent and the other two blue. Positions outside 0 to 2
     * change nothing.
     */
    private void changeBarBackground(int position) {
        if (position == 0) {
            introTextView.setBackgroundColor(Color.TRANSPARENT);
            proTextView.setBackgroundColor(Color.parseColor("#4CBDE6"));
            apprTextView.setBackgroundColor(Color.parseColor("#4CBDE6"));

        } else if (position == 1) {
            introTextView.setBackgroundColor(Color.parseColor("#4CBDE6"));
            proTextView.setBackgroundColor(Color.TRANSPARENT);
            apprTextView.setBackgroundColor(Color.parseColor("#4CBDE6"));

        } else if (position == 2) {
            introTextView.setBackgroundColor(Color.parseColor("#4CBDE6"));
            proTextView.setBackgroundColor(Color.parseColor("#4CBDE6"));
            apprTextView.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    /**
     * Returns the id read from the Intent, which may be null.
     */
    public String getHospitalId() {
        return hospital_id;
    }

    /**
     * The three page tabs are matched by reference; every other click goes to the else branch,
     * where each check is tested in turn.
     */
    @Override
    public void onClick(View v) {

        if (v == introTextView) {
            changeBarBackground(0);

            hospital_contentPager.setCurrentItem(0);
        } else if (v == proTextView) {
            changeBarBackground(1);

            hospital_contentPager.setCurrentItem(1);
        } else if (v == apprTextView) {
            changeBarBackground(2);

            hospital_contentPager.setCurrentItem(2);

        } else {

            // Ignored until hospital_info, which gives the name, has loaded.
            if (v == consultTextView && hospital_info != null) {

                Intent guideIntent = new Intent(HospitalDetailsActivity.this, GuideAdvisoryActivity.class);
                // hospital_id must be a numeric string here, because Integer.parseInt throws on
                // anything else.
                guideIntent.putExtra("object_id", Integer.parseInt(hospital_id));
                guideIntent.putExtra("object_type", 1);
                guideIntent.putExtra("object_name", hospital_info.getHospital_name());
                guideIntent.putExtra("imgurlString", imgurlString);
                startActivity(guideIntent);


            }

            // Unlike consult, this needs no loaded details and passes the id on as the raw string.
            if (v == clinicTextView) {

                Intent cliIntent = new Intent(HospitalDetailsActivity.this,
                        RegularClinicReservation.class);

                cliIntent.putExtra("hospital_id", hospital_id);

                startActivity(cliIntent);

            }

            // title_back is registered in onCreate, so the back arrow closes the screen.
            if (v == title_back) {
                finish();
            }

            // The attention button is matched by its resource id rather than by reference.
            if (v.getId() == R.id.hospital_attention) {
                // 添加或删除关注
                if (currentAttentionId == 0) {
                    go_attention();
                } else {
                    cancelAttention();
                }


            }
        }
    }

    /**
     * Sends currentAttentionId as the record to delete. It is guarded by hospital_id even though
     * that id is not sent. Network failures and non-String results change nothing.
     */
    private void cancelAttention() {
        if (hospital_id != null) {
            RequestParams param = HttpInteractive.getInstance().getRequestParams();
            String session = HttpInteractive.getInstance().getSession(this);
            param.put("__session", session);
            param.put("id", currentAttentionId);
            HttpInteractive.getInstance().post("/attention/cancel", param, new AsyncHttpResponseHandler() {

                @Override
                public void onFailure(int statusCode, Header[] headers,
                                      byte[] responseBody, Throwable error) {

                }

                @Override
                public void onSuccess(int statusCode, Header[] header,
                                      byte[] responceResults) {

                    Object data = JsonParser.parse(statusCode, responceResults,
                            HospitalDetailsActivity.this);
                    if (data instanceof Integer) {

                    } else {

                        if (data != null && data instanceof String) {

                            // Success is judged by the top-level "code" member, where 0 means
                            // success.
                            int code = JsonParser.getJsonObject((String) data)
                                    .get("code").getAsInt();
                            if (code == 0) {
                                Toast.makeText(HospitalDetailsActivity.this,
                                        "取消成功", 500).show();
                                // Resetting to 0 makes the next tap on the button send a follow
                                // request instead.
                                currentAttentionId = 0;
                                hospital_attention.setImageResource(R.drawable.attention);
                                // Raises the shared static refresh flag in MedicalApplication.
                                MedicalApplication.NEED_REFRESH_ATTENTION = true;

                            } else {
                                Toast.makeText(HospitalDetailsActivity.this,
                                        "取消失败", 500).show();

                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Follows the hospital with attention_type 2. On success it stores the id the server returns,
     * so the next tap cancels that record.
     */
    public void go_attention() {
        if (hospital_id != null) {
            RequestParams param = HttpInteractive.getInstance().getRequestParams();
            String session = HttpInteractive.getInstance().getSession(this);
            param.put("__session", session);
            param.put("attention_type", 2);
            param.put("hospital_id", hospital_id);
            HttpInteractive.getInstance().post("/attention/pay", param, new AsyncHttpResponseHandler() {

                @Override
                public void onFailure(int statusCode, Header[] headers,
                                      byte[] responseBody, Throwable error) {

                }

                @Override
                public void onSuccess(int statusCode, Header[] header,
                                      byte[] responceResults) {

                    Object data = JsonParser.parse(statusCode, responceResults,
                            HospitalDetailsActivity.this);
                    if (data instanceof Integer) {

                    } else {

                        if (data != null && data instanceof String) {

                            int code = JsonParser.getJsonObject((String) data)
                                    .get("code").getAsInt();
                            if (code == 0) {
                                // This id is the value cancelAttention later sends as "id".
                                currentAttentionId = JsonParser
                                        .getJsonObject((String) data).get("id")
                                        .getAsInt();

                                Toast.makeText(HospitalDetailsActivity.this,
                                        "关注成功", 500).show();
                                hospital_attention.setImageResource(R.drawable.attention_cancel);
                                // 发广播通知刷新
                                HospitalDetailsActivity.this.sendBroadcast(new Intent("com.android.refresh_hospital_attention"));

                            } else {
                                // currentAttentionId and the icon stay as they were when the
                                // server reports a non-zero code.
                                Toast.makeText(HospitalDetailsActivity.this,
                                        "关注失败", 500).show();

                            }
                        }
                    }
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Switches on resultCode, not requestCode, so any child activity that returns 3 triggers a
     * fresh detail load with the current session.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (resultCode) {
            case 3:
                // 重新加载医院详情
                startRequest(HttpInteractive.getInstance().getSession(this));
                break;
        }
    }

}

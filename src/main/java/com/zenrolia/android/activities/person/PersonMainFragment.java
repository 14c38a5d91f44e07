/*
 * Shows the personal page: a header with the user's name, credit and avatar, a four-tab bar, and a
 * ViewPager whose child pages are, in order, message, appointment, consult and attention.
 * onCreateView binds the views, shows an avatar cached on external storage, posts a user-info
 * request and builds the pager. The response handler turns the reply into a UserInfo and calls
 * setTopText to fill the header. Tab clicks and page swipes both go through changeBarBackground,
 * so the bar colours and dividers follow the selected index 0–3, and tapping the avatar opens
 * PersonalCenterActivity.
 */
package com.zenrolia.android.activities.person;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenrolia.android.R;
import com.zenrolia.android.activities.personalcenter.PersonalCenterActivity;
import com.zenrolia.android.beans.UserInfo;
import com.zenrolia.android.http.HttpInteractive;
import com.zenrolia.android.utils.JsonParser;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;

import org.apache.http.Header;

public class PersonMainFragment extends Fragment implements View.OnClickListener
{

	/**
	 * Set by the constructor, then replaced with getActivity() in onCreateView; the response
	 * handler casts it to Activity.
	 */
	private Context context;
	
	DisplayImageOptions options;
	TextView person_attention, person_appiontment, person_consult,
			person_message;
	FragmentManager fm;
	ViewPager person_viewpager;
	View divider1, divider2, divider3, bold_divider;
	/**
	 * Holds the last index reported by onPageSelected.
	 */
	int currIndex;
	ArrayList<Fragment> fragmentsList = new ArrayList<Fragment>();
	AppointmentFragment appointmentFragment;
	ConsultFragment consultFragment;
	AttentionFragment attentionFragment;
	MessageFragment messageFragment;
	int current_distance = 0;
	int maxdistance = 0;
	/**
	 * Passed to setOffscreenPageLimit; with four pages, keeping 3 on each side means all four
	 * pages stay alive whichever one is shown, e.g. from page 0 the pages 1, 2 and 3 are kept.
	 */
	int cachePages = 3;
	LinearLayout selectbarLayout;
	ImageView person_head;
	TextView title_back, title_desc, title_opera;
	RelativeLayout infoLayout, parentLayout;
	TextView nameTextView, codeTextView;
	/**
	 * Stays null until a reply is parsed; setTopText reads it directly, so it may only run after
	 * the handler has filled it.
	 */
	UserInfo userInfo;		

	boolean islogon = false;
	/**
	 * The "userinfo" object from the latest reply, which Gson maps into userInfo.
	 */
	JsonObject jObject;
	HttpInteractive httpInstance;

	/**
	 * The stored context is overwritten in onCreateView, so the host activity is what the rest of
	 * the class uses.
	 */
	public PersonMainFragment(Context context)
	{
		this.context = context;
	}
	

	/**
	 * Used when the system re-creates the fragment; onCreateView then takes context from the host.
	 */
	public PersonMainFragment()
	{
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.person_main, null);
		// Taken before initHttpRequestDefault, which sends no request while context is null.
		context = getActivity();
		person_message = (TextView) rootView.findViewById(R.id.person_message);
		nameTextView = (TextView) rootView.findViewById(R.id.person_name);
		codeTextView = (TextView) rootView.findViewById(R.id.person_intergral);
		divider1 = rootView.findViewById(R.id.divider1);
		divider2 = rootView.findViewById(R.id.divider2);
		divider3 = rootView.findViewById(R.id.divider3);
		bold_divider = rootView.findViewById(R.id.bold_divider);
		person_appiontment = (TextView) rootView
				.findViewById(R.id.person_appiontment);
		person_consult = (TextView) rootView.findViewById(R.id.person_consult);
		person_attention = (TextView) rootView
				.findViewById(R.id.person_attention);
		person_head = (ImageView) rootView.findViewById(R.id.person_head);
		person_viewpager = (ViewPager) rootView
				.findViewById(R.id.person_viewpager);
		person_viewpager.setOffscreenPageLimit(cachePages);
		infoLayout = (RelativeLayout) rootView.findViewById(R.id.top_info);
		selectbarLayout = (LinearLayout) rootView
				.findViewById(R.id.select_bar);
		parentLayout = (RelativeLayout) rootView
				.findViewById(R.id.parent_layout);
		person_appiontment.setOnClickListener(this);
		person_message.setOnClickListener(this);
		person_consult.setOnClickListener(this);
		person_attention.setOnClickListener(this);
		person_head.setOnClickListener(this);
		
		// The bitmap is shown only when the cached file exists; otherwise the image view keeps
		// whatever the layout gives it.
		File avatarFile = new File(Environment.getExternalStorageDirectory()+"/baiaiyisheng/avatar.jpeg");
		Bitmap bitmap = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory()+"/baiaiyisheng/avatar.jpeg");
		if (avatarFile.exists())
		    person_head.setImageBitmap(bitmap);
	
		// The pages are nested in this fragment, so the pager adapter must use the child manager
		// rather than the activity's.
		fm = getChildFragmentManager();
		
		// The reply comes back asynchronously, and setTopText touches only header views that are
		// already bound above.
		initHttpRequestDefault();
		
		InitViewPager();
		// Marks tab 0 as selected to match setCurrentItem(0) in InitViewPager.
		changeBarBackground(0);
		return rootView;
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * Fills the header from userInfo: the name falls back to the mobile number when the nickname
	 * is null or empty, and the credit line is the person_code string followed by the credit
	 * value.
	 */
	public void setTopText()
	{
		String userName = userInfo.getNickname();

		if (TextUtils.isEmpty(userName))
		{
			userName = userInfo.getMobile();
		}

		String userCode = getResources().getString(R.string.person_code) + userInfo.getCredit();

		if (userName != null)
		{
			nameTextView.setText(userName);
		}

		if (userCode != null)
		{
			codeTextView.setText(userCode);
		}
		
		String urlString = userInfo.getAvatar();
		if (urlString != null)
		{
			// The remote avatar is loaded only when the cached file is missing or the stored URL
			// differs from the new one; e.g. the same URL with the file present keeps the bitmap
			// set in onCreateView and downloads nothing.
			File avatarFile = new File(Environment.getExternalStorageDirectory()+"/baiaiyisheng/avatar.jpeg");
			
			String storeAvatarURL = httpInstance.getAvatarURL(context);
			if (!avatarFile.exists() || !TextUtils.equals(storeAvatarURL, urlString))
			{
				ImageLoader.getInstance().displayImage(
						urlString, person_head, options);
				// Records the URL so the next call with the same avatar skips the download.
				httpInstance.storeAvatar(context, urlString);
			}
		}
	}
	
	/**
	 * Adds the saved session as "__session" and posts to "/home/userinfo" with mHander; without a
	 * context no request goes out and the header stays as laid out.
	 */
	public void initHttpRequestDefault()
	{
		httpInstance = HttpInteractive.getInstance();
		RequestParams param = httpInstance.getRequestParams();
		if (context != null)
		{
			String session = httpInstance.getSession(context);
			param.put("__session", session);
			httpInstance.post("/home/userinfo", param, mHander);
		}
	}

	/**
	 * Turns the user-info reply into header text; onFailure does nothing, so a failed request
	 * leaves the header unchanged.
	 */
	private AsyncHttpResponseHandler mHander = new AsyncHttpResponseHandler()
	{

		@Override
		public void onSuccess(int state, Header[] arg1, byte[] responseBody)
		{
			// The reply may come after the fragment has left its activity.
			if (!isAdded())
			{
				return;
			}
			// context is the host activity, taken in onCreateView.
			Object parse = JsonParser.parse(state, responseBody, (Activity) context);
			// An Integer from JsonParser.parse leaves the header untouched; only a String result
			// is read as JSON.
			if (parse instanceof Integer)
			{
				// TODO parse失败
			}
			else if (parse != null && parse instanceof String)
			{
				jObject = JsonParser.getJsonObject((String) parse).get(
						"userinfo").getAsJsonObject();
				Gson gson = new Gson();
				userInfo = gson.fromJson(jObject, UserInfo.class);
				setTopText();
			}

		}

		@Override
		public void onFailure(int arg0, Header[] arg1, byte[] arg2,
				Throwable arg3)
		{
		}

	};

	int y = 0;

	/**
	 * Index 0–3 follows tab order message, appointment, consult, attention: the selected tab gets
	 * person_bar_ground and the others person_bar_text_ground. The dividers hidden are divider1
	 * for 0, divider1 and divider2 for 1, divider2 and divider3 for 2, and divider3 for 3.
	 * bold_divider is gone only for index 1, and any other index changes nothing.
	 */
	private void changeBarBackground(int count)
	{
		if (count == 0)
		{
			person_message.setBackgroundColor(getResources().getColor(
					R.color.person_bar_ground));
			person_appiontment.setBackgroundColor(getResources().getColor(
					R.color.person_bar_text_ground));
			person_consult.setBackgroundColor(getResources().getColor(
					R.color.person_bar_text_ground));
			person_attention.setBackgroundColor(getResources().getColor(
					R.color.person_bar_text_ground));
			divider1.setVisibility(View.INVISIBLE);
			divider2.setVisibility(View.VISIBLE);
			divider3.setVisibility(View.VISIBLE);
			
			bold_divider.setVisibility(View.VISIBLE);
		}
		else if(count == 1)
		{
			person_message.setBackgroundColor(getResources().getColor(
					R.color.person_bar_text_ground));
			person_appiontment.setBackgroundColor(getResources().getColor(
					R.color.person_bar_ground));
			person_consult.setBackgroundColor(getResources().getColor(
					R.color.person_bar_text_ground));
			person_attention.setBackgroundColor(getResources().getColor(
					R.color.person_bar_text_ground));
			divider1.setVisibility(View.INVISIBLE);
			divider2.setVisibility(View.INVISIBLE);
			divider3.setVisibility(View.VISIBLE);
			
			bold_divider.setVisibility(View.GONE);
		}
		else if(count == 2)
		{
			person_message.setBackgroundColor(getResources().getColor(
					R.color.person_bar_text_ground));
			person_appiontment.setBackgroundColor(getResources().getColor(
					R.color.person_bar_text_ground));
			person_consult.setBackgroundColor(getResources().getColor(
					R.color.person_bar_ground));
			person_attention.setBackgroundColor(getResources().getColor(
					R.color.person_bar_text_ground));
			divider1.setVisibility(View.VISIBLE);
			divider2.setVisibility(View.INVISIBLE);
			divider3.setVisibility(View.INVISIBLE);
			bold_divider.setVisibility(View.VISIBLE);
		}
		else if(count == 3)
		{
			person_message.setBackgroundColor(getResources().getColor(
					R.color.person_bar_text_ground));
			person_appiontment.setBackgroundColor(getResources().getColor(
					R.color.person_bar_text_ground));
			person_consult.setBackgroundColor(getResources().getColor(
					R.color.person_bar_text_ground));
			person_attention.setBackgroundColor(getResources().getColor(
					R.color.person_bar_ground));
			divider1.setVisibility(View.VISIBLE);
			divider2.setVisibility(View.VISIBLE);
			divider3.setVisibility(View.INVISIBLE);
			bold_divider.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The order in which pages are added fixes their indices, which must match the tab indices
	 * used in onClick and changeBarBackground. New page fragments and a new list are made each
	 * time the view is created.
	 */
	private void InitViewPager()
	{
		fragmentsList = new ArrayList<Fragment>();
		appointmentFragment = new AppointmentFragment(context);
		attentionFragment = new AttentionFragment(context);
		consultFragment = new ConsultFragment(context);
		messageFragment = new MessageFragment(context);

		fragmentsList.add(messageFragment);
		fragmentsList.add(appointmentFragment);
		fragmentsList.add(consultFragment);
		fragmentsList.add(attentionFragment);
		
		PersonPagerAdapter fragmentadapter = new PersonPagerAdapter(
				fm, fragmentsList);
		person_viewpager.setAdapter(fragmentadapter);
		person_viewpager.setOnPageChangeListener(pageChangeListener);

		person_viewpager.setCurrentItem(0);
		// Returning false leaves the touch to the pager, so swiping still works.
		person_viewpager.setOnTouchListener(new View.OnTouchListener()
		{

			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
				}
				return false;
			}
		});
	}

	/**
	 * Keeps the tab bar in step with the pager when the user swipes between pages.
	 */
	ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener()
	{

		@Override
		public void onPageScrollStateChanged(int state)
		{
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels)
		{
		}

		@Override
		public void onPageSelected(int position)
		{
			currIndex = position;
			changeBarBackground(position);
		}
	};

	//初始化ImageLoader
	public void initImageLoader()
	{

		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(null)
				.showImageForEmptyUri(null)
				.showImageOnFail(null)
				.cacheInMemory(true)
				.build();

	}

	/**
	 * Each tab updates the bar at once and then moves the pager to the same index.
	 */
	@Override
	public void onClick(View v)
	{
		if (v == person_message)
		{
			changeBarBackground(0);
			person_viewpager.setCurrentItem(0);
		}
		else if (v == person_appiontment)
		{
			changeBarBackground(1);
			person_viewpager.setCurrentItem(1);
		}
		else if (v == person_consult)
		{
			changeBarBackground(2);
			person_viewpager.setCurrentItem(2);
		}
		else if (v == person_attention)
		{
			changeBarBackground(3);
			person_viewpager.setCurrentItem(3);
		}
		else if (v == person_head)
		{	//转入个人信息界面
			startActivity(new Intent(context, PersonalCenterActivity.class));
		}
	}

	@Override
	public void onDestroyView()
	{
		// The adapter shares this same list object, so clearing it also empties the adapter's
		// pages.
		if (fragmentsList != null)
		{
			fragmentsList.clear();
		}
		super.onDestroyView();
	}
}

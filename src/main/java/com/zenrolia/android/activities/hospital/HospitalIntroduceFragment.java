/*
 * Shows a hospital's introduction text and its departments, as one page of
 * HospitalDetailsActivity, which it casts its host to. onCreateView builds the views, registers
 * the page with the activity and replays the hospital details the activity already holds.
 * OnInputHospitalInfo fills the text, links it to a full-text screen and rebuilds the department
 * rows. Three tap targets open the news list in two modes or the outpatient table.
 */
package com.zenrolia.android.activities.hospital;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrolia.android.R;
import com.zenrolia.android.activities.doctor.OutpatientTableActivity;
import com.zenrolia.android.beans.DepartmentInfo;
import com.zenrolia.android.beans.HospitalInfo;
import com.zenrolia.android.utils.MethodsUtils;

import java.util.ArrayList;
import java.util.List;

public class HospitalIntroduceFragment extends Fragment implements OnInputHospitalInfoListener {
	
	RelativeLayout hos_intro_top,layout_active,layout_stop,layout_time;
	ImageView hos_intro_img;
	TextView info_next,hos_info;
	LinearLayout departList;
	/**
	 * Departments from the last details received; the outpatient-table row reads them.
	 */
	List<DepartmentInfo> infoList;
	ListView  messageListView;
	
	ArrayList<View> vList;
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		
		View rootView = inflater.inflate(R.layout.hospital_intro_frame, null);
		initView(rootView);
		// A page that the framework re-created (after a rotation) is the one the host must feed.
		((HospitalDetailsActivity)getActivity()).introduceFragment = this;
		// Details that arrived before the views existed are shown now.
		OnInputHospitalInfo(((HospitalDetailsActivity)getActivity()).hospital_info);
		return rootView;
	}
	
	public void initView(View view) {
		if(view!=null){
			hos_info=(TextView)view.findViewById(R.id.hos_info);
			info_next=(TextView)view.findViewById(R.id.info_next);
			hos_intro_top=(RelativeLayout)view.findViewById(R.id.hos_intro_top);
			departList = (LinearLayout) view.findViewById(R.id.depart_list);
			
			layout_active=(RelativeLayout)view.findViewById(R.id.layout_active);
			layout_stop=(RelativeLayout)view.findViewById(R.id.layout_stop);
			layout_time=(RelativeLayout)view.findViewById(R.id.layout_time);
			
			// The three rows share one listener that branches on the view id.
			layout_active.setOnClickListener(myOnclickListener);
			layout_stop.setOnClickListener(myOnclickListener);
			layout_time.setOnClickListener(myOnclickListener);
		}
	}
	
	public View.OnClickListener myOnclickListener =new View.OnClickListener(){
		// Refreshed from getActivity on every click, so it points to the current host.
		HospitalDetailsActivity activity = null;

		@Override
		public void onClick(View v) {
			activity = (HospitalDetailsActivity)getActivity();
			switch (v.getId()) {
			case R.id.layout_active:
				Intent intent = new Intent(getActivity(),LatestNewsActivity.class);
				// Both news rows open LatestNewsActivity and differ only in enterType, 1 here and
				// 2 below.
				intent.putExtra("enterType", 1);
				intent.putExtra("hospital_id", activity.hospital_id);
				HospitalIntroduceFragment.this.startActivity(intent);
				break;
			case R.id.layout_stop:
				Intent intent2 = new Intent(getActivity(),LatestNewsActivity.class);
				intent2.putExtra("enterType", 2);
				intent2.putExtra("hospital_id", activity.hospital_id);
				HospitalIntroduceFragment.this.startActivity(intent2);
				break;
			case R.id.layout_time:
				// The table opens only when there is at least one department; otherwise a short
				// toast shows the non-department text.
				if(infoList!=null&&infoList.size()>0){
					Bundle bd = new Bundle();
					// The cast needs the department list to be an ArrayList so it can go into the
					// Bundle as a parcelable list.
					bd.putParcelableArrayList("dep_list",(ArrayList<DepartmentInfo>)infoList);
					HospitalIntroduceFragment.this.startActivity(new Intent(getActivity(),OutpatientTableActivity.class).putExtras(bd));
				}else{
					Toast.makeText(getActivity(),getActivity().getString(R.string.non_department), Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				break;
			}
			
		}
		
	};
	
	/**
	 * 医院信息
	 */
	@Override
	public void OnInputHospitalInfo(final HospitalInfo hinfo) {
		// A null hinfo is ignored, and so are details that come after the page has left its activity.
		if(hinfo!=null&&isAdded()){
			// Stored before the view check, so the outpatient-table row can use it whenever the
			// rest of the page is filled.
			infoList=hinfo.getDepartment();
			final String hinfoString =hinfo.getHospital_introduce();
			if (hinfoString!= null && hinfoString.length() > 0) {
				// The views are null until onCreateView runs, which hands the details on again.
				if(hos_info==null||info_next==null){
					return;
				}
				hos_info.setVisibility(android.view.View.VISIBLE);
				info_next.setVisibility(android.view.View.VISIBLE);
				hos_info.setText(hinfoString);
				// The click handler keeps hinfoString and hinfo, so it opens the full-text screen
				// with the details from this call.
				hos_intro_top.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getActivity(),ShowHospitalContent.class);
						intent.putExtra("HOS_CONTENT", hinfoString);
						intent.putExtra("HOS_NAME", hinfo.getHospital_name());
						intent.putExtra("HOS_USER", hinfo.getPatient_num());
						intent.putExtra("HOS_IMG", hinfo.getAvatar());
						HospitalIntroduceFragment.this.startActivity(intent);
					}
				});
			}else{
				if(hos_info==null||info_next==null){
					return;
				}
				hos_info.setVisibility(android.view.View.GONE);
				info_next.setVisibility(android.view.View.GONE);
			}
			LinearLayout.LayoutParams param =new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
			// Cleared first so that repeated calls rebuild the rows instead of adding copies.
			departList.removeAllViews();
			for (int i = 0; i < infoList.size(); i++) {
				TextView departText = new TextView(getActivity());
				departText.setTextSize(17);
				departText.setTextColor(getResources().getColor(R.color.black_light));
				departText.setText(infoList.get(i).getDepartment_name());
				departText.setPadding(MethodsUtils.dip2px(
						getActivity(),20),0,0,0);
				
				departList.addView(departText, param);
				
				// Dividers go only between rows: 3 departments give 3 text rows and 2 dividers.
				if(i < infoList.size()-1){
					View divider = new View(getActivity());
					divider.setBackgroundResource(R.color.divider_line);
					// Each divider is 1 pixel high, with 10dp above and below, converted to pixels
					// by dip2px.
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,1);
					params.topMargin =MethodsUtils.dip2px(
							getActivity(), 10);
					params.bottomMargin =MethodsUtils.dip2px(
							getActivity(),10);
					
					departList.addView(divider, params);
					
				}
				
			}
		}

	}


}

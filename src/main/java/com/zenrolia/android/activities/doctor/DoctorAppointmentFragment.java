/*
 * Shows one doctor's outpatient schedule as a list, with a header row holding a remind toggle. The
 * host calls getHttpRequest to post for the schedule. The reply builds the adapter, keeps the
 * doctor detail for booking and sets the remind label from remind_id. Tapping the label shows a
 * progress dialog and posts a remind request; a code-0 reply flips the label between its two
 * texts. A bookable row opens the login screen when there is no session, and otherwise opens
 * ExpertClinicReservation with the slot's data.
 */
package com.zenrolia.android.activities.doctor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zenrolia.android.R;
import com.zenrolia.android.activities.LoginActivity;
import com.zenrolia.android.beans.DoctorAppointmnetInfo;
import com.zenrolia.android.http.HttpInteractive;
import com.zenrolia.android.utils.JsonParser;
import com.zenrolia.android.widgets.CustomeredProgressDialog;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ConcurrentModificationException;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("InflateParams")
public class DoctorAppointmentFragment extends Fragment implements View.OnClickListener{
	DoctorAppointmentAdapter mAdapter;
	/**
	 * Set from the latest schedule reply and passed to the reservation screen; it stays null until
	 * that reply has arrived.
	 */
	private DoctorAppointmnetInfo.DetailInfo detail;
	ListView doctorListView;
	
	private String doctor_id;
	Gson gson;
	CustomeredProgressDialog dialog;
	TextView tv_remind;
	/**
	 * The system re-creates the fragment through this constructor; the id comes back from its
	 * arguments in onCreate.
	 */
	public DoctorAppointmentFragment() {
	}

	/**
	 * The id also goes into the arguments, so onCreate can read it back when the system re-creates
	 * the fragment through the empty constructor.
	 */
	public DoctorAppointmentFragment(String id) {
		doctor_id = id;
		Bundle args = new Bundle();
		args.putString("doctor_id", id);
		setArguments(args);
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getArguments() is dereferenced directly, so the fragment must be created with arguments
		// that carry doctor_id.
		doctor_id = getArguments().getString("doctor_id");
	}
	/**
	 * Handles the schedule reply. Results that JsonParser.parse returns as an Integer or as null
	 * are ignored, and only a String result is parsed with Gson.
	 */
	private AsyncHttpResponseHandler mHander = new AsyncHttpResponseHandler(){
		@Override
		public void onSuccess(int statusCode, Header[] header,
				byte[] responceResults) {
			// A reply that comes after the fragment left its activity is dropped.
			if (!isAdded()) {
				return;
			}
			Object result=JsonParser.parse(statusCode, responceResults, getActivity());
			if (result instanceof Integer) {
				return;
			}
			if (result==null) {
				return;
				}
			if (result instanceof String) {
				Log.i("result", result.toString()+"::");
				// Sets the static flag on DoctorDetailsActivity once a schedule reply has been
				// parsed.
				DoctorDetailsActivity.isLoadComplete = true;
				DoctorAppointmnetInfo info = gson.fromJson((String)result, DoctorAppointmnetInfo.class);
				mAdapter = new DoctorAppointmentAdapter(getActivity(), info.getList());
				doctorListView.setAdapter(mAdapter);
				detail = info.getDetail();
				// A remind_id of -1 hides the toggle and 0 offers to set a reminder. Any other id,
				// for example 5, means a reminder exists, so the label offers to cancel it.
				if(info.getRemind_id() == -1) {
					tv_remind.setVisibility(View.GONE);
				}else if(info.getRemind_id() == 0){
					tv_remind.setVisibility(View.VISIBLE);
					tv_remind.setText(getString(R.string.doctor_remind));
				}else{
					tv_remind.setVisibility(View.VISIBLE);
					tv_remind.setText(getString(R.string.cancel_remind));
				}
			}
		}
		
		@Override
		public void onFailure(int statusCode, Header[] header,
				byte[] responceResults, Throwable e) {
			
		}
		
	};
	private AsyncHttpResponseHandler remind_handler=new AsyncHttpResponseHandler(){

		@Override
		public void onFailure(int statusCode, Header[] header,
				byte[] responceResults, Throwable e) {
			// dialog is never null here, because onClick creates it before any remind request is
			// sent.
			dialog.dismiss();
		}

		@Override
		public void onSuccess(int statusCode, Header[] header,
				byte[] responceResults) {
			if (!isAdded()) {
				return;
			}
			// Dismissed before parsing, so the later early returns do not leave the dialog
			// showing.
			dialog.dismiss();
			Object result=JsonParser.parse(statusCode,responceResults,
					getActivity());
			if (result instanceof Integer) {
				return;
			}
			if (result==null) {
				return;
			}
			if (result instanceof String) {
				Log.i("result", result.toString()+"::");
				JSONObject jsonobj;
				try {
					jsonobj = new JSONObject(result.toString());
					if (jsonobj.getInt("code")==0) {
						// toggle the remind label
						if(tv_remind.getText().toString().equals(getString(R.string.cancel_remind))) {
							tv_remind.setText(getString(R.string.doctor_remind));
						}else{
							tv_remind.setText(getString(R.string.cancel_remind));
						}
					}
					
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
	};
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		// Inflating with a null parent means the root's layout parameters from the XML are not
		// applied.
		View view  = inflater.inflate(R.layout.doctor_appointment_list, null);
		return initViews(view);
	}
	private View initViews(View view) {
		View head = LayoutInflater.from(getActivity()).inflate(R.layout.doctor_registration_head, null);
		tv_remind = (TextView) head.findViewById(R.id.tv_remind);
		tv_remind.setOnClickListener(this);
		doctorListView = (ListView) view.findViewById(R.id.doctor_appointment_list);
		// The header is added before mHander first calls setAdapter, which older Android versions
		// require.
		doctorListView.addHeaderView(head);
		gson = new Gson();
		return view;
	}
	public class DoctorAppointmentAdapter extends BaseAdapter{
		private List<DoctorAppointmnetInfo.AppointmentInfo> list;
	    private Context context;
		public DoctorAppointmentAdapter(Context context,List<DoctorAppointmnetInfo.AppointmentInfo> list){
			this.context = context;
			this.list = list;
		}
		/**
		 * Appends to the list the adapter already holds, and getlist returns that same list.
		 */
		public void addList(List<DoctorAppointmnetInfo.AppointmentInfo> addList) {
			try {
				for (DoctorAppointmnetInfo.AppointmentInfo d : addList) {
					list.add(d);
				}
			} catch (ConcurrentModificationException e) {
			}
		}
		public List<DoctorAppointmnetInfo.AppointmentInfo> getlist() {
			return list;
		}
		@Override
		public int getCount() {
			Log.i("list.size", ((null!=list)?list.size():-1)+"::");
			return (null!=list)?list.size():-1;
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
		public View getView(int position, View convertview, ViewGroup parent) {
			ViewHolder holder = null;
			// A new row inflates its views once and stores them in a ViewHolder tag; a recycled
			// row reads them back from the tag.
			if (convertview == null) {
				holder = new ViewHolder();
				convertview = LayoutInflater.from(context).inflate(
						R.layout.doctor_registration_item, null);
				holder.appointment_am = (TextView) convertview.findViewById(R.id.appointment_am);
				holder.appointment_week = (TextView) convertview.findViewById(R.id.appointment_week);
				holder.appointment_type = (TextView) convertview.findViewById(R.id.appointment_type);
				holder.appointment_date = (TextView) convertview.findViewById(R.id.appointment_date);
				holder.appointment_price = (TextView) convertview.findViewById(R.id.appointment_price);
				holder.appointment_enter = (TextView) convertview.findViewById(R.id.appointment_enter);
				convertview.setTag(holder);
			}else{
				holder = (ViewHolder) convertview.getTag();
			}
			final DoctorAppointmnetInfo.AppointmentInfo info = list.get(position);
			if(null != info) {
				holder.appointment_week.setText(info.getWeek_day()+"");
				// A time of "1" shows the morning label and "2" the afternoon label; any other
				// value sets nothing, so the label keeps its current text.
				if("1".equals(info.getTime())) {
					holder.appointment_am.setText(context.getString(R.string.am));
				}else if("2".equals(info.getTime())) {
					holder.appointment_am.setText(context.getString(R.string.pm));
				}
				// The parts are joined with hyphens and no padding, so month 3 and day 7 end in
				// "-3-7".
				String date = info.getYear()+"-"+info.getMonth()+"-"+info.getDay();
		        holder.appointment_date.setText(date);
		        holder.appointment_price.setText("¥"+info.getPrice());
		        // Integer.parseInt throws NumberFormatException when is_amount is not numeric.
		        int is_amount = Integer.parseInt(info.getIs_amount());
		        if(is_amount == 1){  // 1有号
		        	holder.appointment_enter.setText(context.getString(R.string.make_an_appiontment));
		        	holder.appointment_enter.setEnabled(true);
		        	holder.appointment_enter.setBackgroundResource(R.drawable.doctor_blue_shape);
		        	// The listener captures this row's final info, so each button books its own
		        	// slot.
		        	holder.appointment_enter.setOnClickListener(new View.OnClickListener() {
		        		@Override
		        		public void onClick(View v) {
		        			// An empty or null session sends the user to the login screen instead
		        			// of booking.
		        			if(TextUtils.isEmpty(HttpInteractive.getInstance().getSession(getActivity()))) {
		        				startActivity(new Intent(getActivity(), LoginActivity.class));
		        			}else{
		        			Intent reservation = new Intent(getActivity(),ExpertClinicReservation.class);
		        			reservation.putExtra("DOCTOR_DETAIL", detail);
		        			String noon = "";
		        			if("1".equals(info.getTime())) {
		        				noon = "上午";
		        			}else if("2".equals(info.getTime())){
		        				noon = "下午";
		        			}
		        			// pushdate holds year, month, day and the time code joined by slashes.
		        			// displaydate is the readable form of the same date, followed by the
		        			// half-day label chosen above.
		        			String pushdate = info.getYear()+"/"+info.getMonth()+"/"+info.getDay()+"/"+info.getTime();
		        			String displaydate = info.getYear()+"年"+info.getMonth()+"月"+info.getDay()+"日 "+noon;
		        			reservation.putExtra("pushdate", pushdate);
		        			reservation.putExtra("displaydate", displaydate);
		        			reservation.putExtra("price", info.getPrice());
		        			reservation.putExtra("out_patient_id", info.getId());
		        			getActivity().startActivity(reservation);
		        			}
		        		}

		        	});
		        }else{
		        	// Slots without openings are disabled and greyed, and get no click listener
		        	// here.
		        	holder.appointment_enter.setText(context.getString(R.string.non_appointment));
		        	holder.appointment_enter.setEnabled(false);
		        	holder.appointment_enter.setBackgroundResource(R.drawable.doctor_gray_shape);
		        }
		        holder.appointment_type.setText(info.getType());

			}

			
			return convertview;
		}
		class ViewHolder{
			TextView appointment_week;
			TextView appointment_date;
			TextView appointment_am;
			TextView appointment_type;
			TextView appointment_price;
			TextView appointment_enter;
		}


	}
	/**
	 * Does nothing until doctor_id is set. The reply is handled asynchronously by mHander.
	 */
	public void getHttpRequest() {
		if(null != doctor_id) {
			RequestParams param = HttpInteractive.getInstance().getRequestParams();
			param.put("doctor_id", doctor_id);
			Log.i("what the fuck",doctor_id+"::");
			param.put("__session",
					HttpInteractive.getInstance().getSession(getActivity()));
			HttpInteractive.getInstance().post("/doctor/getdoctoroutpatients", param, mHander);
		}
		
	}
	public void setRemindRequest(){
		if (null != doctor_id) {
			RequestParams param = HttpInteractive.getInstance().getRequestParams();
			param.put("obj_id", doctor_id);
			param.put("obj_type", 2);
			param.put("__session", HttpInteractive.getInstance().getSession(getActivity()));
			Log.i("result",doctor_id+"::");
			HttpInteractive.getInstance().post("/order/remind", param, remind_handler);
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_remind:
			// The dialog is created once, then reused on later taps.
			if(null == dialog) {
				dialog = new CustomeredProgressDialog(getActivity());
			}
			dialog.show();
			setRemindRequest();
			break;

		default:
			break;
		}
		
	}
}

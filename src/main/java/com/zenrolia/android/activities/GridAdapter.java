/*
 * Builds a one-week booking grid of 24 cells from a list of day entries: positions 0–7 hold a
 * blank corner and seven date headers from Monday to Sunday, 8–15 the morning label and slots,
 * 16–23 the afternoon label and slots. The constructor computes the day numbers shown (date) and
 * slot availability (enables) from the list. getView gives open slots a click listener, and
 * onClick turns a tapped slot into a date string written to static fields of
 * RegularClinicReservation before closing its time dialog.
 */
package com.zenrolia.android.activities;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenrolia.android.R;
import com.zenrolia.android.beans.DepartDate;
import com.zenrolia.android.utils.MethodsUtils;

import java.util.Calendar;
import java.util.List;

/**
 * 显示接诊具体日期时间的GridView适配器
 * 
 */
class GridAdapter extends BaseAdapter
		implements View.OnClickListener {
	Context context;
	List<DepartDate> dataSource;
	String[] weekDay = {
			"周一", "周二", "周三", "周四", "周五", "周六", "周日"
	};
	int currentDays,firstWeekDay;
	int currentMonth,currentYear;
	TextView noonText, dateIndex,weekIndex;
	int[] enables = new int[14];// 判断有无号源的标识
	int[] date;//显示日期

	/**
	 * The list must be non-empty; year and month come from its last entry, the weekday from its
	 * first, and currentDays must not exceed the list size or push data past the seventh column.
	 */
	public GridAdapter(Context context,int currentDays, List<DepartDate> classDates) {
		this.context = context;
		this.dataSource = classDates;
		this.currentDays = currentDays;
		currentYear = classDates.get(classDates.size()-1).getYear();
		currentMonth = classDates.get(classDates.size()-1).getMonth();
		firstWeekDay = dataSource.get(0).getWeekDay();
		// fillDate reads currentYear and currentMonth, so it must run after they are set.
		date = fillDate();
		// Seeds the header text with the first entry's year and 1-based month.
		RegularClinicReservation.currentMonthDay = dataSource.get(0).getYear() + "年"
				+ (dataSource.get(0).getMonth() + 1) + "月";
		enables = fillEnables();
	}
	
	/**
	 * 把无号源的日期显示为灰色
	 */
	private int[] fillEnables() {
		// Builds the 14 availability flags: indexes 0–6 are the mornings Monday to Sunday, 7–13
		// the afternoons. A slot is 1 only when its is_stop is 1 and its amount is above 0.
		int[] enables = new int[14];
		int firstWeek = dataSource.get(0).getWeekDay();
		int lastWeek = dataSource.get(dataSource.size()-1).getWeekDay();
		// Converts Calendar weekdays, where Sunday is 1 and Monday 2, to 1 for Monday through 7
		// for Sunday.
		if (lastWeek == Calendar.SUNDAY) {
			lastWeek = 7;
		} else {
			lastWeek = lastWeek - 1;
		}
		if (firstWeek == Calendar.SUNDAY) {
			firstWeek = 7;
		} else {
			firstWeek = firstWeek - 1;
		}
		int forefront = firstWeek - 1;//暂未填充的上月数据的位置
		int afterward = 7 - lastWeek;//需要向后添加天数
		for (int i=0;i<forefront;i++) {//把上月的灰色对号删除
			enables[i] = 0;
			enables[i + 7] = 0;
		}
		for (int i=0;i<currentDays;i++) {//更改后面的对号显示位置
			boolean open = dataSource.get(i).getAm().getIs_stop() == 1;
			boolean hasAmount = dataSource.get(i).getAm().getAmount() > 0;
			if (open && hasAmount) {
				// Data index i lands at column i + forefront; with a Wednesday start forefront is
				// 2, so the first entry sets enables[2] and enables[9].
				enables[i+forefront] = 1;
			} else {
				enables[i+forefront] = 0;
			}
			open = dataSource.get(i).getPm().getIs_stop() == 1;
			hasAmount = dataSource.get(i).getPm().getAmount() > 0;
			if (open && hasAmount) {
				enables[i + forefront + 7] = 1;
			} else {
				enables[i + forefront + 7] = 0;
			}
			
		}
		// Trailing columns after the last data day stay 0, so they never get a click listener.
		for (int i=0;i<afterward;i++) {//把下月的对号删除
			enables[(7-afterward)+i] = 0;
			enables[((7-afterward)+i+7)] = 0;
		}
		return enables;
	}
	
	/**
	 * 上下月日期填充
	 */
	public int[] fillDate() {
		// Returns the day of month shown in each of the seven columns, Monday first, using the
		// same column offsets as fillEnables.
		int[] date = new int[7];
		int firstDate = dataSource.get(0).getDay();
		int firstWeek = dataSource.get(0).getWeekDay();
		int lastWeek = dataSource.get(dataSource.size()-1).getWeekDay();
		if (lastWeek == Calendar.SUNDAY) {
			lastWeek = 7;
		} else {
			lastWeek = lastWeek - 1;
		}
		if (firstWeek == Calendar.SUNDAY) {
			firstWeek = 7;
		} else {
			firstWeek = firstWeek - 1;
		}
		int forefront = firstWeek - 1;//暂未填充的上月数据的位置
		int afterward = 7 - lastWeek;//需要向后添加天数
		
		// Only the length of this previous month is read, for leading cells that fall before the
		// 1st.
		Calendar lastMonthCal = Calendar.getInstance();
		if (dataSource.get(0).getMonth() == 0) {
			lastMonthCal.set(Calendar.YEAR, currentYear -1);
			lastMonthCal.set(Calendar.MONTH, 11);
		} else {
			lastMonthCal.set(Calendar.YEAR, currentYear);

			lastMonthCal.set(Calendar.MONTH, currentMonth -1);
		}
		Calendar currentMonthCal = Calendar.getInstance();
		currentMonthCal.set(Calendar.YEAR, currentYear );
		currentMonthCal.set(Calendar.MONTH, currentMonth);
		Calendar nextMonthCal = Calendar.getInstance();
		if (dataSource.get(0).getMonth() == 11) {
			nextMonthCal.set(Calendar.YEAR, currentYear + 1);
			nextMonthCal.set(Calendar.MONTH, 0);
		} else {
			nextMonthCal.set(Calendar.YEAR, currentYear);
			nextMonthCal.set(Calendar.MONTH, currentMonth + 1);
		}
		
		for (int i=0;i<forefront;i++) {
			int maxDayOflastmonth = lastMonthCal.getActualMaximum(Calendar.DAY_OF_MONTH);//上个月天数
			int fromThisMonth = 0;
			// Leading cells, e.g. forefront = 2. If the first data day is the 3rd or later,
			// fromThisMonth = 2 and the cells show the two days before it (1, 2 for the 3rd; 8, 9 for
			// the 10th). If it is the 1st, fromLastMonth = 2 and the cells show the last two days of
			// the previous month, 30 and 31 for a 31-day month. If it is the 2nd, they show the
			// previous month's last day, 1.
			if (firstDate - 1 < forefront) {
				fromThisMonth = firstDate -1;
			} else {
				fromThisMonth = forefront;
			}
			int fromLastMonth = forefront - fromThisMonth;
			if (fromLastMonth > 0) {
				for (int j=0;j<fromLastMonth;j++) {
					date[j] = maxDayOflastmonth - fromLastMonth + 1 + j;
				}
			} else {
				fromLastMonth = 0;
			}
			for (int j=0;j<fromThisMonth;j++) {
				date[j+fromLastMonth] = dataSource.get(0).getDay() - fromThisMonth + j;
			}
		}
		for (int i=0;i<currentDays;i ++) {
			date[i+forefront] = dataSource.get(i).getDay();
		}
		// Trailing cells count on from the last data day and wrap past the month's length: a last
		// day of 30 in a 30-day month with two trailing cells shows 1 and 2.
		for (int i=0;i<afterward;i++) {
			int max = currentMonthCal.getActualMaximum(Calendar.DAY_OF_MONTH);//当前这个月有多少天
			int position = dataSource.get(currentDays-1).getDay()+1+i;
			if (position > max) {
				date[(7-afterward) + i] = position - max;
			} else {
				date[(7-afterward) + i] = position;
			}
		}
		return date;
	}


	@Override
	public int getCount() {
		// Fixed at 24 cells whatever the data holds; the position ranges in getView assume this
		// count.
		return 24;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Every call moves the old nextMonthDay into currentMonthDay and sets nextMonthDay from
		// the first entry, so after two calls on the same data both hold the same year and 1-based
		// month.
		RegularClinicReservation.currentMonthDay = RegularClinicReservation.nextMonthDay;
		RegularClinicReservation.nextMonthDay = dataSource.get(0).getYear() + "年"
				+ (dataSource.get(0).getMonth() + 1) + "月";
		// Uses the 0-based month, so todayDateNum must use the same form to match: a first entry
		// in March and a cell showing 5 give year/2/5.
		String yearMonth =  dataSource.get(0).getYear() + "/"
		+ (dataSource.get(0).getMonth()) + "/";
		Log.e("SPF33", "in adpter-currentMonth->"+RegularClinicReservation.currentMonthDay);
		Log.e("SPF33", "in adpter-nextMonthDay->"+RegularClinicReservation.nextMonthDay);
		LayoutInflater inflater = LayoutInflater.from(context);
		View view;
		// convertView is not reused; each call inflates a new cell. Positions below 8 are header
		// cells, and position 0 stays blank.
		if (position<8) {
			view = inflater.inflate(R.layout.time_picker_total_date, null);
			view.setLayoutParams(new AbsListView.LayoutParams(
					MethodsUtils.dip2px(context, 48),
					MethodsUtils.dip2px(context, 42)));
			if (position!=0) {
				dateIndex = (TextView) view.findViewById(R.id.date_index);
				weekIndex = (TextView) view.findViewById(R.id.week_index);
				String cellDate = yearMonth + date[position-1];
				if (cellDate.equals(RegularClinicReservation.todayDateNum)) {
					dateIndex.setBackgroundResource(R.drawable.red_oval_bg);
				}
				dateIndex.setText(""+date[position-1]);
				weekIndex.setText(""+weekDay[position-1]);
			}
		} else {
			view = inflater.inflate(R.layout.time_picker_total_noon, null);
			view.setLayoutParams(new AbsListView.LayoutParams(
					MethodsUtils.dip2px(context, 48),
					MethodsUtils.dip2px(context, 69)));
			if (position == 8) {
				((TextView) view.findViewById(R.id.noon_text)).setText("上午");
			} else if(position == 16) {
				((TextView) view.findViewById(R.id.noon_text)).setText("下午");
			} else {
				// Maps slot positions to enables indexes: 9–15 become 0–6 and 17–23 become 7–13,
				// skipping the label cells 8 and 16.
				int enableIndex;
				if (position > 15) {
					 enableIndex = position - 10;
				} else {
					 enableIndex = position - 9;
				}
				
				// Only open slots get the position tag and click listener, so onClick sees tags
				// 9–15 and 17–23 only.
				if (enables[enableIndex] == 1) {//有号源的话，就添加点击事件
					((TextView) view.findViewById(R.id.noon_text)).setBackgroundResource(R.drawable.text_blue_pressed);
					view.setTag(position);
					view.setOnClickListener(this);
				} else {
					((TextView) view.findViewById(R.id.noon_text)).setBackgroundColor(Color.rgb(0xF3, 0xF3, 0xF3));
				}
			}
		}
		return view;
	}

	@Override
	public void onClick(View v) {
		int choseYear = 0,choseMonth = 0;
		StringBuilder detailDate = new StringBuilder();
		Log.e("SPF", "(Integer)v.getTag()-->"+v.getTag());
		// Builds day/half from the tapped column, where half is 1 for morning and 2 for afternoon;
		// tag 12 with date[3] = 18 gives 18/1.
		switch ((Integer)v.getTag()) {
		case 9:
			detailDate.append(date[0]+"/1");
			break;
		case 10:
			detailDate.append(date[1]+"/1");
			break;
		case 11:
			detailDate.append(date[2]+"/1");
			break;
		case 12:
			detailDate.append(date[3]+"/1");
			break;
		case 13:
			detailDate.append(date[4]+"/1");
			break;
		case 14:
			detailDate.append(date[5]+"/1");
			break;
		case 15:
			detailDate.append(date[6]+"/1");
			break;
		case 17:
			detailDate.append(date[0]+"/2");
			break;
		case 18:
			detailDate.append(date[1]+"/2");
			break;
		case 19:
			detailDate.append(date[2]+"/2");
			break;
		case 20:
			detailDate.append(date[3]+"/2");
			break;
		case 21:
			detailDate.append(date[4]+"/2");
			break;
		case 22:
			detailDate.append(date[5]+"/2");
			break;
		case 23:
			detailDate.append(date[6]+"/2");
			break;
		default:
			break;
		}
		
		// Maps the tapped column to a list index; since only columns holding data are open, the
		// index stays between 0 and currentDays − 1.
		if (8 < (Integer)v.getTag() &&(Integer)v.getTag() < 16) {//上午
			// When data starts on Monday, the column index equals the data index.
			if (firstWeekDay == Calendar.MONDAY) {
				int position = (Integer)v.getTag() -9;
				RegularClinicReservation.outPatientId = dataSource.get(position).getAm().getOutpatient_date_id();
				choseYear = dataSource.get(position).getYear();
				choseMonth = dataSource.get(position).getMonth() + 1;
			} else {//不是星期一
				// (firstWeekDay + 5) % 7 equals forefront from fillEnables; a Monday start gives
				// 0, the same index as the branch above, and a Sunday start gives 6.
				int currentWeekDay = (Integer)v.getTag() -9;
				// Otherwise the index is shifted by the empty leading columns. Example: a Thursday
				// start and a tap on column 5 give 5 − 3 = 2.
				int notSupplyDayNum = (firstWeekDay+5)%7;//未有数据填充的天数
				int position = currentWeekDay -notSupplyDayNum;//甭管这个数为星期几，都是要在现有数据中查找
				Log.e("SPF", "(Integer)v.getTag()-->"+v.getTag());
				Log.e("SPF", "currentWeekDay-->"+currentWeekDay);
				Log.e("SPF", "notSupplyDayNum-->"+notSupplyDayNum);
				Log.e("SPF", "position-->"+position);
				RegularClinicReservation.outPatientId = dataSource.get(position).getAm().getOutpatient_date_id();
				choseYear = dataSource.get(position).getYear();
				choseMonth = dataSource.get(position).getMonth() + 1;
				Log.e("SPF", "mmmmonth--->"+dataSource.get(position).getMonth());
				Log.e("SPF", "position--->"+position);
				
			}
		}
		// Afternoon taps use the same mapping with 17 as the first column.
		if (16 < (Integer)v.getTag() && (Integer)v.getTag() < 24) {//下午
			if (firstWeekDay == Calendar.MONDAY) {
				int position = (Integer)v.getTag() -17;
				RegularClinicReservation.outPatientId = dataSource.get(position).getPm().getOutpatient_date_id();
				choseYear = dataSource.get(position).getYear();
				choseMonth = dataSource.get(position).getMonth() + 1;
			} else {//不是星期一
				int currentWeekDay = (Integer)v.getTag() -17;
				int notSupplyDayNum = (firstWeekDay+5)%7;//未有数据填充的天数
				int position = currentWeekDay -notSupplyDayNum;//甭管这个数为星期几，都是要在现有数据中查找
				Log.e("SPF", "(Integer)v.getTag()-->"+v.getTag());
				Log.e("SPF", "currentWeekDay-->"+currentWeekDay);
				Log.e("SPF", "notSupplyDayNum-->"+notSupplyDayNum);
				Log.e("SPF", "position-->"+position);
				RegularClinicReservation.outPatientId = dataSource.get(position).getPm().getOutpatient_date_id();
				choseYear = dataSource.get(position).getYear();
				choseMonth = dataSource.get(position).getMonth() + 1;
			}
			}
		StringBuilder clicked_date = new StringBuilder();
		// chosenDate has the form year/month/day/half. The month is 1-based here, unlike yearMonth
		// in getView.
		clicked_date.append(choseYear +"/"
				+ choseMonth +"/"+ detailDate);
		// dateParts holds year, 1-based month, day and half; the half decides which label is
		// appended.
		String[] dateParts = clicked_date.toString().split("/");
		String noon = "";
			if(TextUtils.equals(dateParts[3], "1")) {
			noon = "上午";
		} else {
			noon = "下午";

		}
		
		// Formats the display text as year 年, month 月, day 日 followed by the half label.
		String disDate = dateParts[0] + "年" + dateParts[1] + "月"
				+ dateParts[2] + "日" + noon;
		Log.e("SPF","disDate)-->"+disDate);
		Log.e("SPF", "clicked_date.toString()-->"+clicked_date.toString());
		// These statics of RegularClinicReservation, including timeDialog and officeTimeText, must
		// be set before any slot is tapped.
		RegularClinicReservation.chosenDate = clicked_date.toString();
		RegularClinicReservation.timeDialog.dismiss();
		RegularClinicReservation.officeTimeText.setText(disDate);
	}
	
}

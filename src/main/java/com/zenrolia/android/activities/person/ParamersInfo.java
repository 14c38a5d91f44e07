/*
 * Holds shared label tables and a weekday helper. OUT_PATIENT_TYPE and STATUS are public, static,
 * mutable arrays of display strings. getWeekDay maps Calendar's DAY_OF_WEEK (1 Sunday to 7
 * Saturday) to a Chinese weekday name, and gives Monday for null or any other value.
 */
package com.zenrolia.android.activities.person;

import java.util.Calendar;

/**
 * @Description [APP中常用的基本数据]
 * @ClassName ParamersInfo
 */
public class ParamersInfo {
	public static String[] OUT_PATIENT_TYPE = { "门诊类型", "特需门诊", "专家门诊",
			"普通门诊", "普通专病门诊", "专病门诊" };
	public static String[] STATUS = { "待就诊", "就诊中", "已就诊", "停诊", "退号申请中",
			"退号成功", "爽约", "退号失败", "挂号失败", "处理中" };

	public static String getWeekDay(Calendar c) {
		String wk;
		if (c == null)
			wk = "星期一";
		else if (2 == c.get(Calendar.DAY_OF_WEEK))
			wk = "星期一";
		else if (3 == c.get(Calendar.DAY_OF_WEEK))
			wk = "星期二";
		else if (4 == c.get(Calendar.DAY_OF_WEEK))
			wk = "星期三";
		else if (5 == c.get(Calendar.DAY_OF_WEEK))
			wk = "星期四";
		else if (6 == c.get(Calendar.DAY_OF_WEEK))
			wk = "星期五";
		else if (7 == c.get(Calendar.DAY_OF_WEEK))
			wk = "星期六";
		else if (1 == c.get(Calendar.DAY_OF_WEEK))
			wk = "星期日";
		else
			wk = "星期一";
		return wk;
	}
}

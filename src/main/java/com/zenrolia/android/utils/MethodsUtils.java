/*
 * Static helpers with no shared state. They cover pixel conversion and list measuring,
 * epoch-second formatting, the region tree loaded from an asset, and flattening regions and
 * departments into maps with "code" and "name". They also check mobile, password and code input,
 * pick a device id and write a scaled avatar file. getProvinceCityDistrict builds the nested tree,
 * and getProvince, getCity and getDistrict each flatten one level of it for a picker.
 */
package com.zenrolia.android.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zenrolia.android.model.Department;
import com.zenrolia.android.model.SubDepartment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class MethodsUtils {

	public static int dip2px(Context context, float dpValue) {
		// Adding 0.5 before the int cast rounds to the nearest pixel: 11 dp at density 1.5 is
		// 16.5, plus 0.5 gives 17.
		return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static DisplayMetrics getScreenMetrics(Activity activity) {
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics;
	}

	/** date: epoch seconds as text. */
	public static String DateConvert(String date, String pattern) {
		// trim lets padded text parse, and non-numeric text throws NumberFormatException. A new
		// formatter per call means no instance is shared across threads. For example, "60" with
		// "HH:mm" gives the clock time one minute after the epoch in the device's zone.
		return new SimpleDateFormat(pattern).format(new Date(Long.parseLong(date.trim()) * 1000L));
	}

	/** Height of all rows of the list plus its dividers. */
	public static int getViewMeasuredHeight(ListView listView) {
		ListAdapter adapter = listView.getAdapter();
		if (adapter == null) {
			return 0;
		}
		int height = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			// Each row is built fresh with no convertView and measured without limits, so the
			// adapter creates every row once more just for this sum.
			View item = adapter.getView(i, null, listView);
			item.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
					View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			height += item.getMeasuredHeight();
		}
		// Dividers sit only between rows: three rows of 40 px with 1 px dividers give 120 + 2 =
		// 122; an empty adapter gives 0.
		return height + listView.getDividerHeight() * Math.max(adapter.getCount() - 1, 0);
	}

	/**
	 * The region tree of assets/region.json, with an "all" entry (code "") at index 0 of every
	 * level: 全国 for provinces, 全部 for cities and districts.
	 */
	public static JsonArray getProvinceCityDistrict(Context context) {
		JsonArray provinces;
		try {
			InputStream in = context.getAssets().open("region.json");
			try {
				// The asset must be a top-level array whose provinces and cities each hold a
				// "list" array; another shape throws while the tree is built.
				provinces = com.google.gson.JsonParser.parseReader(new InputStreamReader(in, "UTF-8")).getAsJsonArray();
			} finally {
				in.close();
			}
		} catch (IOException e) {
			// A missing or unreadable asset becomes an unchecked exception rather than an empty
			// tree.
			throw new RuntimeException(e);
		}
		JsonArray result = new JsonArray();
		// The all-provinces entry nests two more all entries, so choosing it still gives one-item
		// city and district lists.
		result.add(allEntry("全国", 2));
		for (JsonElement p : provinces) {
			JsonObject province = p.getAsJsonObject();
			JsonArray cities = new JsonArray();
			cities.add(allEntry("全部", 1));
			for (JsonElement c : province.getAsJsonArray("list")) {
				JsonObject city = c.getAsJsonObject();
				JsonArray districts = new JsonArray();
				districts.add(allEntry("全部", 0));
				// Real districts keep their file order after the all entry, so file index i ends
				// at index i + 1.
				districts.addAll(city.getAsJsonArray("list"));
				// Replacing "list" changes the parsed objects in place; the asset is read again on
				// every call, so no tree is shared between calls.
				city.add("list", districts);
				cities.add(city);
			}
			province.add("list", cities);
			result.add(province);
		}
		return result;
	}

	/**
	 * Recurses down levelsBelow levels: 2 yields 全国 → 全部 → 全部, every entry with code "", and 0
	 * leaves off "list".
	 */
	private static JsonObject allEntry(String name, int levelsBelow) {
		JsonObject entry = new JsonObject();
		entry.addProperty("code", "");
		entry.addProperty("name", name);
		if (levelsBelow > 0) {
			JsonArray list = new JsonArray();
			list.add(allEntry("全部", levelsBelow - 1));
			entry.add("list", list);
		}
		return entry;
	}

	public static List<Map<String, Object>> getProvince(JsonArray data) {
		return codeNameList(data);
	}

	public static List<Map<String, Object>> getCity(JsonArray data) {
		return codeNameList(data);
	}

	public static List<Map<String, Object>> getDistrict(JsonArray data) {
		return codeNameList(data);
	}

	/**
	 * Each element needs "code" and "name"; a missing key makes get return null and getAsString
	 * throw NullPointerException.
	 */
	private static List<Map<String, Object>> codeNameList(JsonArray data) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (JsonElement e : data) {
			JsonObject o = e.getAsJsonObject();
			list.add(codeName(o.get("code").getAsString(), o.get("name").getAsString()));
		}
		return list;
	}

	private static Map<String, Object> codeName(String code, String name) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("code", code);
		map.put("name", name);
		return map;
	}

	public static List<Map<String, Object>> getDepartment(List<Department> departments) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Department d : departments) {
			list.add(codeName(d.getId(), d.getDepartment_name()));
		}
		return list;
	}

	public static List<Map<String, Object>> getSubDepartment(List<SubDepartment> subDepartments) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (SubDepartment d : subDepartments) {
			list.add(codeName(d.getId(), d.getDepartment_name()));
		}
		return list;
	}

	/** Mainland mobile number: 11 digits starting with 13-19. */
	public static boolean isMobileNO(String mobile) {
		// Accepts a 1, then a digit from 3 to 9, then nine more digits; a number starting 12, or
		// one with 12 digits, fails.
		return mobile != null && mobile.matches("^1[3-9]\\d{9}$");
	}

	/** 6 to 16 characters, no spaces. */
	public static boolean pwdVerify(String pwd) {
		// \S also excludes tabs and newlines, so "abc 123" fails and a 17-character string fails
		// on length.
		return pwd != null && pwd.matches("^\\S{6,16}$");
	}

	/** The SMS code: 6 digits. */
	public static boolean authCodeVerify(String code) {
		// Java's \d matches only ASCII 0-9 by default, so exactly six such digits pass.
		return code != null && code.matches("^\\d{6}$");
	}

	/**
	 * The device IMEI; without permission to read it, ANDROID_ID, else an id generated once and
	 * kept in the SharedPreferences file "device".
	 */
	public static String getIMEI(Context context) {
		String id = null;
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm != null) {
				// getDeviceId may return null, for example where telephony is missing;
				// SecurityException covers a missing phone-state permission.
				id = tm.getDeviceId();
			}
		} catch (SecurityException e) {
			id = null;
		}
		if (TextUtils.isEmpty(id)) {
			id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		if (TextUtils.isEmpty(id)) {
			SharedPreferences sp = context.getSharedPreferences("device", Context.MODE_PRIVATE);
			id = sp.getString("device_id", null);
			if (id == null) {
				// The UUID is generated once and saved with commit, so later calls return the same
				// id until the app data is cleared.
				id = UUID.randomUUID().toString();
				sp.edit().putString("device_id", id).commit();
			}
		}
		return id;
	}

	/**
	 * Writes the picture at srcPath, scaled down to fit width x height, as JPEG to
	 * [external storage]/zenrolia/user_avatar.jpeg.
	 */
	public static void saveAvatarFile(String srcPath, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// The first decode fills only outWidth and outHeight. If the file cannot be decoded, the
		// second decode returns null and nothing is written.
		BitmapFactory.decodeFile(srcPath, options);
		int sample = 1;
		// Halves while a further halving still covers the target. For a 4000x3000 source and
		// 500x500, sample goes 1→2→4 and stops because 3000/8 = 375 < 500, which decodes a
		// 1000x750 image.
		while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		Bitmap bitmap = BitmapFactory.decodeFile(srcPath, options);
		if (bitmap == null) {
			return;
		}
		// Capped at 1, so smaller pictures are never enlarged. The 1000x750 case gives min(0.5,
		// 0.667) = 0.5, so 500x375.
		float scale = Math.min(1f, Math.min(width / (float) bitmap.getWidth(), height / (float) bitmap.getHeight()));
		if (scale < 1f) {
			bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (bitmap.getWidth() * scale)),
					Math.max(1, (int) (bitmap.getHeight() * scale)), true);
		}
		// Writes under the external storage root and overwrites any earlier avatar. The mkdirs
		// result is ignored, so a failure surfaces as an IOException that is only printed.
		File dir = new File(Environment.getExternalStorageDirectory(), "zenrolia");
		dir.mkdirs();
		try {
			FileOutputStream out = new FileOutputStream(new File(dir, "user_avatar.jpeg"));
			try {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}

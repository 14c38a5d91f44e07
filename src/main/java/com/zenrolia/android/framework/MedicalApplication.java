/*
 * Sets up the shared ImageLoader with its default configuration when the process starts;
 * GuideChatAdapter's avatar calls go through that loader. It also holds public static flags, a
 * main-screen tab index and a symptom list, which any class can read or overwrite with no
 * synchronization.
 */
package com.zenrolia.android.framework;

import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.zenrolia.android.beans.SubteSymptomBean;

import java.util.ArrayList;
import java.util.List;

public class MedicalApplication extends Application {
	public static boolean REJECT_LOGIN = false;
	public static boolean FIRST_LOGIN = false;
	/** 0 find, 1 me, 2 settings. */
	public static int CURRENT_FRAG_IN_MAIN = 0;
	public static boolean NEED_REFRESH_ATTENTION = false;
	public static List<SubteSymptomBean> storedSymptom = new ArrayList<SubteSymptomBean>();

	@Override
	public void onCreate() {
		super.onCreate();
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
	}
}

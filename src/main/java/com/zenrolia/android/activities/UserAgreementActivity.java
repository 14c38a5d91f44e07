/*
 * Shows a fixed agreement text in a WebView under a custom title bar whose back view closes the
 * screen; nothing is loaded from the network or from files.
 */
package com.zenrolia.android.activities;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.TextView;

import com.zenrolia.android.R;

/**
 * Shows the user agreement, a short text kept in the app.
 */
public class UserAgreementActivity extends BaseActivity {

	/**
	 * Inline HTML with padding and line height set in the body style, so no stylesheet or asset is
	 * needed.
	 */
	private static final String AGREEMENT = "<html><body style=\"padding:8px;line-height:1.6\">"
			+ "<p>欢迎使用本应用。注册或使用本应用，即表示您已阅读并同意以下条款：</p>"
			+ "<p>一、请填写真实、准确的个人及就诊人信息，并妥善保管您的账号和密码。</p>"
			+ "<p>二、预约挂号以医院实际号源为准，请按预约时间就诊；不能就诊时，请提前取消预约。</p>"
			+ "<p>三、智能导诊和在线咨询的内容仅供参考，不能代替医生面对面的诊断和治疗。</p>"
			+ "<p>四、我们保护您的个人信息，未经您同意不会向第三方提供，法律法规另有规定的除外。</p>"
			+ "<p>五、请勿利用本应用发布违法信息或侵害他人合法权益的内容。</p>"
			+ "</body></html>";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_agreement);
		// Fills the window's custom title area with custom_title; title_desc and title_back below
		// are looked up from it.
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.custom_title);
		TextView title = (TextView) findViewById(R.id.title_desc);
		TextView backBtn = (TextView) findViewById(R.id.title_back);
		title.setText(R.string.user_agreement);
		WebView mContent = (WebView) findViewById(R.id.wb);
		// With a null base URL the page has no origin to resolve links against; the "utf-8"
		// encoding keeps the non-ASCII text intact.
		mContent.loadDataWithBaseURL(null, AGREEMENT, "text/html", "utf-8", null);
		backBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

}

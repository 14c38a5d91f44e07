/*
 * Shows and edits the signed-in user's profile: nickname, avatar, credit and links to the phone,
 * password, points-record and patient screens. onCreate sets up the views, and initViews posts a
 * session-bound "/home/userinfo" request whose handler, userHander, fills the nickname, credit and
 * avatar views and stores the avatar URL. Editing the nickname or uploading a cropped avatar posts
 * "/user/profile" with profileHanlder, which on success re-runs the userinfo request so the screen
 * shows the new values. A public static INSTANCE points at the live screen from onCreate until
 * finish clears it, and the logout action clears the stored session before closing.
 */
package com.zenrolia.android.activities.personalcenter;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrolia.android.R;
import com.zenrolia.android.activities.BaseActivity;
import com.zenrolia.android.activities.personalcenter.integral.IntegralRecordActivity;
import com.zenrolia.android.activities.personalcenter.password.PwdManageActivity;
import com.zenrolia.android.activities.personalcenter.patient.PatientActivity;
import com.zenrolia.android.activities.personalcenter.phone.UpdatePhoneActivity;
import com.zenrolia.android.framework.MedicalApplication;
import com.zenrolia.android.http.HttpInteractive;
import com.zenrolia.android.utils.JsonParser;
import com.zenrolia.android.utils.MethodsUtils;
import com.zenrolia.android.widgets.CustomDialog;
import com.zenrolia.android.widgets.circularimage.CircularImage;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class PersonalCenterActivity extends BaseActivity {
	private TextView title_back,title_desc,title_oper;
	private Button setNick,setImage;
	private CircularImage iv_face;
	/**
	 * Shared HTTP helper; every request here adds the session it returns under "__session".
	 */
	private HttpInteractive httpInstance;
	private TextView nickName;
	private TextView credit;
	private RelativeLayout rl_tel_no;
	private RelativeLayout rl_pwd_manage,rl_integral_records;
	private RelativeLayout rl_patient;
	
	/**
	 * Avatar URL from the last userinfo response; null until that response arrives, and forwarded
	 * to the points-record screen.
	 */
	private String imgUrl;
	
	DisplayImageOptions options;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must be assigned before initViews, which posts the first request through it.
		httpInstance = HttpInteractive.getInstance();
		
		setContentView(R.layout.activity_personalcenter);
		// The custom title layout supplies the back, title and action views looked up in
		// initViews.
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
		initViews();
		
		options = new DisplayImageOptions.Builder()
			.showImageForEmptyUri(null)
			.showImageOnFail(null)
			.build();
		
		// Publishes this screen through the static field, which stays set until finish resets it.
		PersonalCenterActivity.INSTANCE = this;
	}
	
	private void initViews() {
		title_back = (TextView) findViewById(R.id.title_back);
		title_desc = (TextView) findViewById(R.id.title_desc);
		title_oper = (TextView) findViewById(R.id.title_opera);
		// The normally hidden right-hand title action is shown here and acts as logout (see the
		// title_opera case in onClick).
		title_oper.setVisibility(View.VISIBLE);
		title_oper.setText("注销");
		nickName = (TextView) findViewById(R.id.nick_id);
		credit = (TextView) findViewById(R.id.credit_id);
		setNick = (Button) findViewById(R.id.btn_edit_nickname);
		setImage = (Button) findViewById(R.id.btn_uploadavatar);
		
		title_back.setOnClickListener(this);
		setNick.setOnClickListener(this);
		setImage.setOnClickListener(this);
		title_desc.setText(R.string.personal_center);
		
		iv_face = (CircularImage) findViewById(R.id.iv_face);
		
		// Shows the avatar cached on external storage at once, before the network reply;
		// userHander replaces it only when the file is missing or the URL has changed.
		File file = new File(Environment.getExternalStorageDirectory() + "/baiaiyisheng/avatar.jpeg");
		if (file.exists()) {
			iv_face.setImageURI(Uri.fromFile(file));
		}
		
		rl_tel_no = (RelativeLayout) findViewById(R.id.rl_tel_no);
		rl_tel_no.setOnClickListener(this);
		rl_pwd_manage = (RelativeLayout) findViewById(R.id.rl_pwd_manage);
		rl_pwd_manage.setOnClickListener(this);
		rl_integral_records = (RelativeLayout) findViewById(R.id.rl_integral_records);
		rl_integral_records.setOnClickListener(this);
		rl_patient = (RelativeLayout) findViewById(R.id.rl_patient);
		rl_patient.setOnClickListener(this);
		
		// Posted only after nickName, credit and iv_face are bound, because userHander writes to
		// those views when the reply arrives.
		RequestParams profileParam = httpInstance.getRequestParams();
		profileParam.put("__session", httpInstance.getSession(PersonalCenterActivity.this));
		httpInstance.post("/home/userinfo", profileParam, userHander);
		
		title_oper.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		Intent intent_img;
		switch (v.getId()) {
		case R.id.btn_edit_nickname:
			
			final Dialog nick_dialog = new Dialog(PersonalCenterActivity.this, R.style.CustomDialog);
			LayoutInflater inflater = LayoutInflater.from(PersonalCenterActivity.this);
            View nick_layout = inflater.inflate(R.layout.modify_nick_name,
                    null);
            nick_dialog.setContentView(nick_layout);
            // Not cancelable, so only the cancel button, or confirm with non-blank text, closes
            // the dialog.
            nick_dialog.setCancelable(false);
            nick_dialog.show();
            TextView cancel = (TextView) nick_layout.findViewById(R.id.cancel);
            TextView confirm = (TextView) nick_layout.findViewById(R.id.confirm);
            final EditText nickEt = (EditText) nick_layout.findViewById(R.id.nick_inputer);
            
            nickEt.addTextChangedListener(new TextWatcher(){
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					try {
						// GB2312 takes one byte per ASCII character and two per Chinese character,
						// so the limit is measured in bytes, not characters.
						byte[] strBytes = s.toString().getBytes("gb2312");
						if(strBytes.length > 12){  //12个字节，大约为4-6个汉字。
							// Drops the last character; setText fires this watcher again, so
							// trimming repeats until the text fits. Example: a 7th Chinese
							// character makes 14 bytes, one is removed, leaving 12, which passes.
							CharSequence str = s.subSequence(0, s.length() - 1);
							if(str != s){
								nickEt.setText(str);
								nickEt.setSelection(nickEt.getText().length());
							}
						}
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					
				}
			});
            
            
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	nick_dialog.dismiss();
                }
            });
            
            confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	// Blank or all-space input does nothing and the dialog stays open.
                	if(!TextUtils.isEmpty(nickEt.getText().toString().trim())) {
                		RequestParams profileParam = httpInstance.getRequestParams();
                		profileParam.put("token", MethodsUtils.getIMEI(PersonalCenterActivity.this));
                		profileParam.put("nickname", nickEt.getText().toString().trim());
                		profileParam.put("__session", httpInstance.getSession(PersonalCenterActivity.this));
                		Log.e("SPF", "\n NICK_NAME-->" + nickEt.getText().toString().trim());
                		// profileHanlder reloads userinfo on code 0, so the new nickname appears
                		// only after the server accepts it.
                		httpInstance.post("/user/profile", profileParam, profileHanlder);
                		nick_dialog.dismiss();
                	} 
                }
            });
			break;
		case R.id.btn_uploadavatar:
			// Result arrives in onActivityResult; request code 1 is not inspected there, only the
			// result code.
			intent_img = new Intent(this, ChangeAvatarActivity.class);
			startActivityForResult(intent_img, 1); 

			break;
		case R.id.rl_tel_no:
			startActivity(new Intent(PersonalCenterActivity.this, UpdatePhoneActivity.class));
			break;
		case R.id.rl_pwd_manage:
			startActivity(new Intent(PersonalCenterActivity.this, PwdManageActivity.class));
			break;
		case R.id.rl_integral_records:
			Intent integralIntent =  new Intent(PersonalCenterActivity.this, IntegralRecordActivity.class);
			// Null if the user opens this before userinfo has loaded.
			integralIntent.putExtra("imgUrl", imgUrl);
			startActivity(integralIntent);
			break;
		case R.id.rl_patient:
			Intent intent =  new Intent(PersonalCenterActivity.this, PatientActivity.class);
			intent.putExtra("enterType", 1);
			startActivity(intent);
			break;
		case R.id.title_back:
			finish();
			break;
		case R.id.title_opera:
			// Logout: clears the stored session and sets the application-wide REJECT_LOGIN flag
			// before closing.
			httpInstance.clearSession(PersonalCenterActivity.this);
			MedicalApplication.REJECT_LOGIN = true;
			PersonalCenterActivity.this.finish();
		    break;
		default:
			break;
		}
	}
	
	/**
	 * Used after a failed profile load: dismissing the dialog also closes the screen, since there
	 * is nothing to show.
	 */
	private DialogInterface.OnClickListener finishLis = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			PersonalCenterActivity.this.finish();
		}
	};
	
	/**
	 * Used after an update error: only dismisses, leaving the screen open for another try.
	 */
	private DialogInterface.OnClickListener confirmLis = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	};
	
	@Override
	public void finish() {
		super.finish();
		// Reset after super.finish so the static field no longer refers to this closed screen.
		PersonalCenterActivity.INSTANCE = null;
	}
	
	/**
	 * Handles "/home/userinfo" replies: code 0 fills the views, code 1 reports failure and closes
	 * the screen, and any other code is ignored.
	 */
	private AsyncHttpResponseHandler userHander = new AsyncHttpResponseHandler() {
		
		@Override
		public void onSuccess(int statusCode, Header[] header,
				byte[] responceResults) {
			int code = 0;
			Object res = JsonParser.parse(statusCode, responceResults, PersonalCenterActivity.this);
			// JsonParser.parse may return something other than a String; only a String reply is
			// parsed.
			if(res != null && res instanceof String) {
				JSONTokener jsonParser = new JSONTokener((String) res);
				JSONObject jasonObject;
				try {
					jasonObject = (JSONObject) jsonParser.nextValue();
					code = jasonObject.getInt("code");
					switch (code) {
					case 0:
						// The userinfo value is read as text and parsed again as its own JSON
						// object.
						String userInfo =  jasonObject.getString("userinfo");
						JSONTokener userInfoParser = new JSONTokener(userInfo);
						JSONObject userInfoObject = (JSONObject) userInfoParser.nextValue();
						imgUrl = userInfoObject.getString("avatar");
						String mobile = userInfoObject.getString("mobile");
						String nickname = userInfoObject.getString("nickname");
						String credits = userInfoObject.getString("credit");
						// Falls back to the mobile number when the nickname is empty, e.g.
						// nickname "" shows the mobile value.
						nickName.setText(!TextUtils.isEmpty(nickname) ? nickname : mobile);
						credit.setText(credits);
						
						File avatarFile = new File(Environment.getExternalStorageDirectory() + "/baiaiyisheng/avatar.jpeg");
						String storedAvatarURL = httpInstance.getAvatarURL(PersonalCenterActivity.this);
						Log.e("SPF","file.exists()-->" + (avatarFile.exists()) +  "   equals:" +TextUtils.equals(storedAvatarURL, imgUrl.trim()));
						// Reloads from the network when the cached file is absent or the stored
						// URL differs from the server's, then saves the new URL so the next visit
						// can skip the download.
						if(!avatarFile.exists() || !(TextUtils.equals(storedAvatarURL, imgUrl.trim()))){
							ImageLoader.getInstance().displayImage(imgUrl.trim(), iv_face, options);
							//保存用户头像URL
							httpInstance.storeAvatar(PersonalCenterActivity.this, imgUrl.trim());
						}
						break;
					case 1:
						new CustomDialog(PersonalCenterActivity.this).setTitle(getString(R.string.get_profile_failed))
						.setPositiveButton(getString(R.string.ok), finishLis).show();
						break;
					default:
						break;
					}
				} catch (JSONException e) {
					// Any missing key or malformed JSON lands here and is only logged; views keep
					// their previous text.
					Log.e("SignUpActivity", e.getMessage());
				}
			}
		}
		
		@Override
		public void onFailure(int statusCode, Header[] arg1, byte[] arg2,
				Throwable e) {
			Log.e("HttpInteractive", "Http request failed, code " + statusCode + ", head " + arg1 + " ,error message:" + e.getMessage());
		}
	};
	
	/**
	 * Handles "/user/profile" replies for both nickname edits and the post-upload refresh: code 0
	 * reloads userinfo, code 10 means the nickname is taken, and other codes show a generic
	 * failure.
	 */
	private AsyncHttpResponseHandler profileHanlder = new AsyncHttpResponseHandler() {
		
		@Override
		public void onSuccess(int statusCode, Header[] header,
				byte[] responceResults) {
			int code = 0;
			Object res = JsonParser.parse(statusCode, responceResults, PersonalCenterActivity.this);
			if(res != null && res instanceof String) {
				JSONTokener jsonParser = new JSONTokener((String) res);
				JSONObject jasonObject;
				try {
					jasonObject = (JSONObject) jsonParser.nextValue();
					code = jasonObject.getInt("code");
					switch (code) {
					case 0:
						RequestParams profileParam = httpInstance.getRequestParams();
						profileParam.put("__session", httpInstance.getSession(PersonalCenterActivity.this));
						httpInstance.post("/home/userinfo", profileParam, userHander);
						break;
					case 10:
						new CustomDialog(PersonalCenterActivity.this).setTitle(getString(R.string.nick_exist))
						.setPositiveButton(getString(R.string.ok), confirmLis).show();
						break;
					default:
						new CustomDialog(PersonalCenterActivity.this).setTitle(getString(R.string.get_profile_failed))
						.setPositiveButton(getString(R.string.ok), confirmLis).show();
						break;
					}
				} catch (JSONException e) {
					Log.e("SignUpActivity", e.getMessage());
				}
			}
		}
		
		@Override
		public void onFailure(int statusCode, Header[] arg1, byte[] arg2,
				Throwable e) {
			Log.e("HttpInteractive", "Http request failed, code " + statusCode + ", head " + arg1 + " ,error message:" + e.getMessage());
		}
	};
	
	
	
	
	/**
	 * 上传文件
	 * 
	 * @param path
	 *            String 要上传文件 路径
	 * @throws Exception
	 */
	public void uploadFile(final Context context, String path, final String url) throws Exception {
		String contentType = null;
		// Lowercased so ".PNG" and ".png" match alike; the suffix is tested without a dot, in png,
		// jpg, jpeg order. Example: "/a/b/Photo.JPEG" becomes "photo.jpeg" and gets "image/jpeg".
		String infos = path.toLowerCase();
		if (infos.endsWith("png")) {
			contentType = "image/png";
		} else if (infos.endsWith("jpg")) {
			contentType = "image/jpg";
		} else if (infos.endsWith("jpeg")) {
			contentType = "image/jpeg";
		} else {
			Toast.makeText(context, "文件格式不正确！", Toast.LENGTH_LONG).show();
			return;
		}
		
		// Both sides use the same 540 dip value, converted by MethodsUtils.dip2px, as the bounds
		// for the cached copy.
		int width = MethodsUtils.dip2px(context, 540);
		int height = MethodsUtils.dip2px(context, 540);
		MethodsUtils.saveAvatarFile(path, width, height);	//load source file to cache 
		
		// The upload sends this cached copy, not the picked file at path; an empty or absent copy
		// stops the upload with a toast.
		File avatarFile = new File(Environment.getExternalStorageDirectory() + "/zenrolia/user_avatar.jpeg");
		if(avatarFile.exists() && (avatarFile.length() > 0)){
			final Dialog progress_dialog = new Dialog(PersonalCenterActivity.this, R.style.CustomDialog);
			// Not cancelable, so it closes only from the success or failure callbacks below.
			progress_dialog.setCancelable(false);
			LayoutInflater inflaterProgress = LayoutInflater.from(PersonalCenterActivity.this);
			View progress_layout = inflaterProgress.inflate(R.layout.dialog_progress,null);
            final ProgressBar progress = (ProgressBar) progress_layout.findViewById(R.id.progress);
            progress_dialog.setContentView(progress_layout);
            progress_dialog.show();
			MethodsUtils.getScreenMetrics(PersonalCenterActivity.this);
			
			RequestParams params = httpInstance.getRequestParams();
			
			// The content type comes from the extension of the picked path, not from the cached
			// copy's name.
			params.put("avatar", avatarFile, contentType);
			params.put("__session", httpInstance.getSession(PersonalCenterActivity.this));
			
			httpInstance.post(url, params, new AsyncHttpResponseHandler() {
				
				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					// Resets the bar before the dialog is dismissed.
					progress.setProgress(0);
					
					Object res = JsonParser.parse(statusCode, responseBody, PersonalCenterActivity.this);
					if(res instanceof String){
						JSONTokener jsonParser = new JSONTokener((String) res);
						JSONObject jasonObject;
						int code = 0;
						try {
							jasonObject = (JSONObject) jsonParser.nextValue();
							code = jasonObject.getInt("code");
							// Only code 2 counts as a rejected format; any other code, or a JSON
							// error, falls through to the success path.
							if(code == 2){
								Toast.makeText(PersonalCenterActivity.this, "格式不正确", 500).show();
								progress_dialog.dismiss();
								return;
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					
						Toast.makeText(context, "上传成功" , Toast.LENGTH_LONG).show();
						progress_dialog.dismiss();
						
						// No nickname here, just token and session; on code 0 profileHanlder
						// reloads userinfo, which picks up the new avatar URL.
						RequestParams profileParam = httpInstance.getRequestParams();
	            		profileParam.put("token", MethodsUtils.getIMEI(PersonalCenterActivity.this));
	            		profileParam.put("__session", httpInstance.getSession(PersonalCenterActivity.this));
	            		httpInstance.post("/user/profile", profileParam, profileHanlder);
					}
				}
				
				@Override
				public void onFailure(int statusCode, Header[] headers,
						byte[] responseBody, Throwable error) {
					// HTTP 413 means the request body was too large; other failures close the
					// dialog without a message.
					if(statusCode == 413){
						Toast.makeText(context, "上传失败,图片太大了。", Toast.LENGTH_LONG).show();
					}
					
					progress_dialog.dismiss();
				}
				
				@Override
				public void onProgress(int bytesWritten, int totalSize) {
					super.onProgress(bytesWritten, totalSize);
					// Percent of bytes sent, e.g. 512 of 2048 gives 25. With a totalSize of 0 the
					// quotient is infinite or NaN, and the cast yields Integer.MAX_VALUE or 0.
					float percent = (bytesWritten / (float) totalSize) * 100;
					int count = (int) (percent);
					Log.e("SPF", "bytesWritten-->" + bytesWritten + " onProgress count-->" + count);
					 // Keeps values above 100 off the bar.
					 if(count <= 100) {
						 progress.setProgress(count);
					 }
				}
				
				@Override
				public void onRetry(int retryNo) {
					super.onRetry(retryNo);
				}
				
			});
		}else{
			Toast.makeText(context, "文件不存在", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Branches on resultCode, not requestCode. RESULT_OK carries the picked image, 3 asks for a
		// refresh, and -3 closes this screen.
		switch (resultCode) {
		case RESULT_OK:
			// Decoding the bitmap only checks that the cropped image is readable; the upload then
			// goes by the URI's path.
			if(readCropImage(data) != null) {
				Uri uri = data.getParcelableExtra("crop_image_uri");  
				try {
					// uploadFile declares Exception, so any failure before the request is posted
					// is only printed.
					uploadFile(this, uri.getPath(), "/user/avatar");
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				Toast.makeText(PersonalCenterActivity.this, "空滴", Toast.LENGTH_SHORT).show();
			}
			break;
		// Result code 3 re-runs the same userinfo request initViews posts, refreshing all profile
		// views.
		case 3:
			RequestParams profileParam = httpInstance.getRequestParams();
			profileParam.put("__session", httpInstance.getSession(PersonalCenterActivity.this));
			httpInstance.post("/home/userinfo", profileParam, userHander);
			break;
		case -3:
			finish();
		default:
			break;
		}
	}
	
	private Bitmap readCropImage(Intent data) {
		// The child screen may return no Intent, e.g. on back; null then leads to the "empty"
		// toast branch in onActivityResult.
		if (data == null)
		    return null;
		Uri uri = data.getParcelableExtra("crop_image_uri");  
		return getBitmap(uri);
	}
	
	private Bitmap getBitmap(Uri uri) {
		// Stays null when the stream cannot be opened or decoded, which readCropImage reports to
		// its caller as no image.
		Bitmap b = null;
		InputStream in = null;
		try {
		    in = getInputStream(uri);
		    b = BitmapFactory.decodeStream(in);
		} catch (IOException e) {
		    e.printStackTrace();
		} finally {
		    // Closed in finally so the stream is released even when decoding throws; close errors
		    // are ignored.
		    if (in != null)
			try {
			    in.close();
			} catch (IOException e) {
			}
		}
		return b;
	    }
	    
	private InputStream getInputStream(Uri mUri) throws IOException {
		InputStream stream = null;
		try {
			// "file" URIs are read straight from the path; any other scheme goes through the
			// ContentResolver. A missing file is swallowed and yields a null stream rather than an
			// exception.
			stream = mUri.getScheme().equals("file") ? new FileInputStream(mUri.getPath()) : getContentResolver().openInputStream(mUri);
		} catch (FileNotFoundException e) {}
		return stream;
	}
	
	/**
	 * Set in onCreate and cleared in finish, so it is non-null only while this screen is open.
	 */
	public static PersonalCenterActivity INSTANCE;
}

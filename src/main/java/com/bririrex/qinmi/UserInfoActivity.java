/*
 * Shows the signed-in user's profile screen and lets the user change their avatar and chat
 * background, edit the company address, start company verification and log out. initView labels
 * every row, then starts two Volley requests: the company brief sets the verification row, and the
 * user info fills the name, company, phone and address rows. The imageType field is set before the
 * image dialog opens and read again when a picker, camera or upload result comes back. Changes are
 * written into UserAccount.account, saved, and announced through NotificationCenter so that other
 * screens can refresh.
 */
package com.bririrex.qinmi;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.FastJsonRequest;
import com.android.volley.toolbox.Volley;
import com.squareup.picasso.Picasso;
import com.umeng.analytics.MobclickAgent;
import com.bririrex.data.JsonUtils;
import com.bririrex.data.QMConstants;
import com.bririrex.data.UserAccount;
import com.bririrex.data.extra.NotificationCenter;
import com.bririrex.dialog.ActionSheetDialog;
import com.bririrex.views.CustomToast;
import com.bririrex.views.LandscapeListView;
import com.bririrex.views.LoadingDialog;
import com.bririrex.views.NavigationBar;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import utils.image.RoundedTransformation;
import utils.network.ResponseListenerWrapper;

public class UserInfoActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Tells the shared image flow which picture is being changed; the value is kept in imageType.
	 */
	public static final int IMAGE_TYPE_AVATAR=1,IMAGE_TYPE_CHAT_BG=2;
	
	/**
	 * Request codes that onActivityResult uses to route each returned result.
	 */
	static final int REQUEST_CODE_CHOOSE_GALLERY_IMAGE=10002;
	static final int REQUEST_CODE_CHOOSE_CAMERA_IMAGE=10003;
	static final int REQUEST_CODE_EDIT_COMPANY_ADDR=10004;
	static final int REQUEST_CODE_VERIFY_COMPANY=10005;
	
	public static void launch(Context context){
		Intent intent=new Intent(context,UserInfoActivity.class);
		context.startActivity(intent);
	}
	/**
	 * Shared state for the image flow. onClick or onAvatarClick set it before the dialog opens,
	 * and the item click, handleImage and onUploadSucceed read it later. It must still hold the
	 * right value when the picker result arrives.
	 */
	int imageType=IMAGE_TYPE_AVATAR;
	
	/**
	 * Order matters: picking position p stores "user"+(p+1), so position 0 becomes "user1".
	 * setAvatar later turns that name back into a drawable by name, so each entry's index must
	 * match its drawable name.
	 */
	public static final int[] AVATARS=new int[]{
		R.drawable.user1,
		R.drawable.user2,
		R.drawable.user3,
		R.drawable.user4,
		R.drawable.user5,
		R.drawable.user6,
		R.drawable.user7};
	/**
	 * Picking position p stores "bkg"+(p+1) as the chat background, so the order must match the
	 * drawable names.
	 */
	public static final int[] BACKGROUNDS=new int[]{
		R.drawable.bkg1,
		R.drawable.bkg2,
		R.drawable.bkg3,
		R.drawable.bkg4,
		R.drawable.bkg5,};
	
	int selectedImageRes=0;
	
	/**
	 * Points at AVATARS or BACKGROUNDS. showChooseImageDialog sets it before ImageAdapter reads
	 * it.
	 */
	int[] imageRes;
	
	View passwordLayout;
	View companyLayout;
	View nameLayout;
	View mobileLayout;
	View positionLayout;
	View emailLayout;
	ImageView avatarImageView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.instance.addActivity(this);
		initView();
	}
	void initView(){
		// The request queue must exist before the requests below are added. fillLayout also makes
		// this activity the click listener of every row it labels.
		setContentView(R.layout.activity_user_info);
		avatarImageView=(ImageView)findViewById(R.id.avatar_img);
		requestQueue=Volley.newRequestQueue(this);
		fillLayout(findViewById(R.id.history_layout),"历史订单", "");
		fillLayout(findViewById(R.id.consumption_layout), "消费总览","");
		fillLayout(findViewById(R.id.modify_password_layout), "修改密码","");
		fillLayout(findViewById(R.id.agreement_layout), "使用协议","");
		fillLayout(findViewById(R.id.privacy_layout), "隐私政策","");
		fillLayout(findViewById(R.id.modify_chat_bg_layout), "更换聊天背景","");
		fillLayout(findViewById(R.id.name_layout), "姓名", "");
		fillLayout(findViewById(R.id.company_layout), "公司", "");
		fillLayout(findViewById(R.id.mobile_layout), "联系电话", "");
		fillLayout(findViewById(R.id.company_layout), "公司名称","");
		fillLayout(findViewById(R.id.verify_status_layout), "验证状态","");
		fillLayout(findViewById(R.id.company_addr_layout), "公司地址","");
		fillLayout(findViewById(R.id.staff_layout), "公司员工","");
		// Only staffType 1 users see the staff list and the company verification row.
		if (UserAccount.account.staffType!=1) {
			findViewById(R.id.staff_layout).setVisibility(View.GONE);
			findViewById(R.id.verify_status_layout).setVisibility(View.GONE);
		}
		initNavigationBar();
		
		// Both requests share one queue, but only the user-info request shows a loading dialog.
		requesCompanyInfo();
		requestUserInfo();
		// TextUtils.isEmpty also covers null, so setAvatar never calls startsWith on a missing
		// URL.
		if (!TextUtils.isEmpty(UserAccount.account.avatarUrl)) {
			setAvatar();
		}
	}
	void requestUserInfo(){
		// Builds MAIN_HOST + "user/info/" + uid + "/" + uid.
		String url=new StringBuilder(UserAccount.MAIN_HOST).append("user/info/")
				.append(UserAccount.account.uid).append("/")
				.append(UserAccount.account.uid).toString();
		FastJsonRequest request=new FastJsonRequest(Method.GET, url, null, new ResponseListenerWrapper() {
			@Override
			public void onReceiveResponse(Object response) {
				loadingDialog.dismiss();
				// Only code 0 counts as success. A missing code reads as -1 and is shown through
				// the shared error-message lookup.
				if (JsonUtils.getInteger(response, "code", -1)==0) {
					onRequestSucceed(JsonUtils.getObject(response, "data"));
				}else{
					CustomToast.showToast(QMConstants.RequestResultCode.getErrorMessage(JsonUtils.getInteger(response, "code", -1)), false, false);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				loadingDialog.dismiss();
			}
		});
		// Cancelling the dialog drops requests tagged 0 and closes the screen. The company request
		// carries no tag, so cancelAll(0) leaves it running.
		loadingDialog=LoadingDialog.createLoadingDialog(this, new DialogInterface.OnCancelListener(){
			@Override
			public void onCancel(DialogInterface dialog) {
				requestQueue.cancelAll(0);
				UserInfoActivity.this.finish();
			}
		});
		loadingDialog.show();
		request.setTag(0);
		requestQueue.add(request);
	}
	void requesCompanyInfo(){
		// Builds MAIN_HOST + "company/brief/" + companyId + "/" + uid. Errors and non-zero codes
		// are ignored, so the verification row keeps its blank value.
		String url=new StringBuilder(UserAccount.MAIN_HOST).append("company/brief/")
				.append(UserAccount.account.companyId).append("/")
				.append(UserAccount.account.uid).toString();
		FastJsonRequest request=new FastJsonRequest(Method.GET, url, null, new ResponseListenerWrapper() {
			@Override
			public void onReceiveResponse(Object response) {
				Log.d("qinmi", ""+response);
				if (JsonUtils.getInteger(response, "code", -1)==0) {
					onReceiveCompanyInfo(JsonUtils.getObject(response, "data"));
				}
			}
			
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				
			}
		});
		requestQueue.add(request);
	}
	void onReceiveCompanyInfo(Object json){
		setCompanyStatus(JsonUtils.getInteger(json, "status", 0));
	}
	// 0: unverified, 1: under review, 2: verified, 3: rejected
	void setCompanyStatus(int status){
		// Statuses 1 and 2 remove the click listener, hide the arrow and grey the text, which
		// locks the row. Statuses 0 and 3 keep the listener fillLayout set, so a tap opens
		// VerifyActivity. Any other value only turns the text blue.
		View layout=findViewById(R.id.verify_status_layout);
		TextView tv=(TextView)layout.findViewById(R.id.item_value_tv);
		tv.setTextColor(getResources().getColor(R.color.theme_blue));
		if (status==2) {
			layout.setOnClickListener(null);
			layout.setClickable(false);
			layout.findViewById(R.id.right_arrow_img).setVisibility(View.GONE);
			tv.setTextColor(getResources().getColor(R.color.gray88));
			tv.setText("已验证");
		}else if (status==0) {
			tv.setText("未验证，点击验证");
		}else if (status==1) {
			layout.setOnClickListener(null);
			layout.setClickable(false);
			layout.findViewById(R.id.right_arrow_img).setVisibility(View.GONE);
			tv.setTextColor(getResources().getColor(R.color.gray88));
			tv.setText("审核中");
		}else if (status==3) {
			tv.setText("已驳回，点击重新验证");
		}
	}
	/**
	 * Reads the text currently shown in a row. onClick uses it to hand the shown address to the
	 * editor.
	 */
	String getItemValue(View view){
		TextView textView=(TextView) view.findViewById(R.id.item_value_tv);
		return textView.getText().toString();
	}
	void onRequestSucceed(Object json){
		// fillLayout skips empty strings, so a field missing from the response leaves the row's
		// previous text in place.
		fillLayout(findViewById(R.id.name_layout), "姓名", JsonUtils.getString(json, "username", ""));
		fillLayout(findViewById(R.id.company_layout), "公司名称",JsonUtils.getString(json, "companyName", ""));
		fillLayout(findViewById(R.id.mobile_layout), "联系电话",JsonUtils.getString(json, "mobilePhone", ""));
		fillLayout(findViewById(R.id.company_addr_layout), "公司地址",JsonUtils.getString(json, "companyAddr", ""));
		// Users who are not staffType 1 can view the company address but cannot open the editor.
		if (UserAccount.account.staffType!=1) {
			findViewById(R.id.company_addr_layout).setOnClickListener(null);
			findViewById(R.id.company_addr_layout).setClickable(false);
			findViewById(R.id.company_addr_layout).findViewById(R.id.right_arrow_img).setVisibility(View.GONE);
		}
		// Caches the company name on the shared account object for other screens.
		UserAccount.account.company=JsonUtils.getString(json, "companyName", "");
	}
	
	NavigationBar navigationBar;
	void initNavigationBar(){
		navigationBar=(NavigationBar)findViewById(R.id.navi_bar);
		navigationBar.setLeftText("返回");
		navigationBar.setCenterText("用户信息");
		navigationBar.setOnNavigationBarClickListener(new NavigationBar.OnNavigationBarClickListener() {
			@Override
			public void onRightClick(View navi) {
			}
			@Override
			public void onLeftClick(View navi) {
				finish();
			}
			@Override
			public void onCenterClick(View navi) {
				
			}
		});
	}
	LoadingDialog loadingDialog;
	/**
	 * Both the success and the error callback do the same steps. The user always lands on the
	 * login screen, every tracked activity is finished, and "logout" is posted, whatever the
	 * server answered.
	 */
	public void onLogoutClick(View v){
		loadingDialog=LoadingDialog.createLoadingDialog(this);
		loadingDialog.show();
		UserAccount.account.logout(this, new ResponseListenerWrapper() {
			@Override
			public void onReceiveResponse(Object response) {
				loadingDialog.dismiss();
				// LoginActivity is started before finishAll, so the app still has a screen to show
				// once the tracked activities close.
				LoginActivity.launch(UserInfoActivity.this);
				MyApplication.instance.finishAll();
				NotificationCenter.getInstance().postNotification(null, "logout", "");
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				loadingDialog.dismiss();
				LoginActivity.launch(UserInfoActivity.this);
				MyApplication.instance.finishAll();
				NotificationCenter.getInstance().postNotification(null, "logout", "");
			}
		});
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		MyApplication.instance.removeActivity(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Analytics pause and resume are paired so that session time is counted only while this
		// screen is visible.
		MobclickAgent.onPause(this);
	}
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	/**
	 * An empty value leaves the existing value text unchanged, so this method can relabel a row
	 * but never clear it. Every row passed here gets this activity as its click listener, and
	 * onClick then routes by view id.
	 */
	void fillLayout(View layout,String itemName,String itemValue){
		TextView nameTextView=(TextView) layout.findViewById(R.id.item_name_tv);
		layout.setOnClickListener(this);
		nameTextView.setText(itemName);
		if (!TextUtils.isEmpty(itemValue)) {
			TextView valueTextView=(TextView) layout.findViewById(R.id.item_value_tv);
			valueTextView.setText(itemValue);
		}
	}
	public void onHistoryOrderClick(View v){
		Intent intent=new Intent(this,OrderListActivity.class);
		startActivity(intent);
	}
	@Override
	public void onClick(View v) {
		if (v.getId()==R.id.history_layout) {
			onHistoryOrderClick(v);
		}else if (v.getId()==R.id.modify_password_layout) {
			ModifyPasswordActivity.launch(this);
		}else if (v.getId()==R.id.agreement_layout) {
			Intent intent=new Intent(this,WebActivity.class);
			intent.putExtra("url", "http://www.app.example/app/useragreement.html");
			startActivity(intent);
		}else if (v.getId()==R.id.privacy_layout) {
			Intent intent=new Intent(this,WebActivity.class);
			intent.putExtra("url", "http://www.app.example/app/privacypolicy.html");
			startActivity(intent);
		}else if (v.getId()==R.id.modify_chat_bg_layout) {
			imageType=IMAGE_TYPE_CHAT_BG;
			showChooseImageDialog();
		}else if (v.getId()==R.id.consumption_layout) {
			Intent intent=new Intent(this,OrderSummaryActivity.class);
			startActivity(intent);
		}else if (v.getId()==R.id.staff_layout) {
			StaffListActivity.launch(this);
		}else if (v.getId()==R.id.verify_status_layout) {
			Intent intent=new Intent(this,VerifyActivity.class);
			intent.putExtra("from", VerifyActivity.FROM_USERINFO);
			startActivityForResult(intent,REQUEST_CODE_VERIFY_COMPANY);;
		}else if (v.getId()==R.id.company_addr_layout) {
			Intent intent=new Intent(this,EditCompanyAddrActivity.class);
			// The address shown now is passed as "addr", and the edited one comes back under the
			// same key.
			intent.putExtra("addr", getItemValue(findViewById(R.id.company_addr_layout)));
			startActivityForResult(intent, REQUEST_CODE_EDIT_COMPANY_ADDR);
		}
	}
	public void onAvatarClick(View view){
		imageType=IMAGE_TYPE_AVATAR;
		showChooseImageDialog();
	}
	void showChooseImageDialog(){
		// The dialog holds a horizontal strip of built-in images, 60 dp tall scaled by screen
		// density, above two text items. Item 0 opens the camera and item 1 opens the gallery.
		final LandscapeListView listView=new LandscapeListView(this);
		if (imageType==IMAGE_TYPE_AVATAR) {
			imageRes=AVATARS;
		}else{
			imageRes=BACKGROUNDS;
		}
		listView.setAdapter(new ImageAdapter());
		ActionSheetDialog alert=new ActionSheetDialog(this);
		alert.setTitle("选择图片");
		alert.addItemView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)(60*MyApplication.screenDensity)));
		alert.setItems(new String[]{"拍照","选择手机中的图片"}, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which==0) {
					chooseCameraImage();
				}else if (which==1) {
					chooseGalleryImage();
				}
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A built-in choice stores only the drawable name and skips any upload. An avatar
				// change is shown right away in the header, while a background change posts its
				// name to listeners.
				if (imageType==IMAGE_TYPE_AVATAR) {
					UserAccount.account.avatarUrl="user"+(position+1);
					NotificationCenter.getInstance().postNotification(null, "modifyAvatar", null);
					MobclickAgent.onEvent(UserInfoActivity.this, "kEvtChangeAvatar");
					Picasso.with(UserInfoActivity.this)
						.load(imageRes[position])
						.transform(new RoundedTransformation(0,0))
						.into(avatarImageView);
				}else{
					UserAccount.account.chatBgUrl="bkg"+(position+1);
					NotificationCenter.getInstance().postNotification(null, "modifyChatBg", UserAccount.account.chatBgUrl);
					MobclickAgent.onEvent(UserInfoActivity.this, "kEvtChangeChatBkg");
				}
				// Both branches persist the account before the dialog closes.
				UserAccount.account.save(UserInfoActivity.this);
				CustomToast.showToast("修改成功", true, false);
				alert.dismiss();
			}
		});
		alert.show();
	}
	class ImageAdapter extends BaseAdapter{
		/**
		 * Reads imageRes at call time, so the adapter shows whichever set showChooseImageDialog
		 * chose last.
		 */
		@Override
		public int getCount() {
			return imageRes.length;
		}
		@Override
		public Object getItem(int position) {
			return null;
		}
		@Override
		public long getItemId(int position) {
			return 0;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled cells are reused, and only a null convertView triggers inflation.
			if (convertView==null) {
				convertView=LayoutInflater.from(parent.getContext())
						.inflate(R.layout.cell_user_avatar, parent,false);
			}
			Picasso.with(parent.getContext())
				.load(imageRes[position])
				.into((ImageView)convertView.findViewById(R.id.avatar_img));
			return convertView;
		}
	}
	void chooseGalleryImage(){
		Intent intent =new Intent(this,ImageListActivity.class);
		startActivityForResult(intent, REQUEST_CODE_CHOOSE_GALLERY_IMAGE);
	}
	Uri imageUri;
	void chooseCameraImage(){
		try {
			// The camera writes into a fixed file named tmp_avatar.jpg. imageUri is kept in a
			// field because EXTRA_OUTPUT is given, so the image is read back from that URI rather
			// than from the returned intent. A RuntimeException while preparing the capture shows
			// a "camera unavailable" toast.
			imageUri=Uri.fromFile(MyApplication.instance.fileManager
					.getImageFileHelper().readAsFile("tmp_avatar.jpg"));
			Intent intent=new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
			startActivityForResult(intent, REQUEST_CODE_CHOOSE_CAMERA_IMAGE);
		} catch (RuntimeException e) {
			CustomToast.showToast("照相机不可用", false, false);
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK is handled, so a cancelled picker, camera or editor changes nothing.
		if (resultCode==RESULT_OK) {
			if (requestCode==REQUEST_CODE_CHOOSE_CAMERA_IMAGE) {
				onChooseCameraImageSucceed(data);
			}else if (requestCode==REQUEST_CODE_CHOOSE_GALLERY_IMAGE) {
				onChooseGalleryImageSucceed(data);
			}else if (requestCode==REQUEST_CODE_EDIT_COMPANY_ADDR) {
				fillLayout(findViewById(R.id.company_addr_layout), "公司地址", data.getStringExtra("addr"));
			}else if (requestCode==REQUEST_CODE_VERIFY_COMPANY) {
				setCompanyStatus(1);
			}
		}
	}
	void onChooseCameraImageSucceed(Intent data){
		handleImage(data);
	}
	void handleImage(Intent data){
		// An avatar is uploaded and applied only when the server answers. A chat background is
		// applied at once as the local URI, with no upload.
		if (imageType==IMAGE_TYPE_AVATAR) {
			upload();
		}else if (imageType==IMAGE_TYPE_CHAT_BG) {
			setChatBackground();
			CustomToast.showToast("修改成功", true, false);
			MobclickAgent.onEvent(UserInfoActivity.this, "kEvtChangeChatBkg");
		}
	}
	void onChooseGalleryImageSucceed(Intent data){
		// The gallery screen returns the chosen image as the intent's data URI, which replaces any
		// earlier camera URI.
		imageUri=data.getData();
		handleImage(data);
	}
	void setChatBackground(){
		// The background is stored as a URI string, while built-in choices are stored as "bkg"
		// names, so readers of chatBgUrl must handle both forms.
		UserAccount.account.chatBgUrl=imageUri.toString();
		UserAccount.account.save(this);
		NotificationCenter.getInstance().postNotification(null, "modifyChatBg", imageUri.toString());
	}
	void upload(){
		final LoadingDialog loadingDialog=LoadingDialog.createLoadingDialog(this);
		loadingDialog.show();
		loadingDialog.setLoadingText("正在上传");

		HashMap<String, Object> postBody=new HashMap<String, Object>();
		// The image goes under the key "image.jpg" as a bitmap decoded with sample size 2.
		// decodeBitmap returns null if the URI cannot be read.
		postBody.put("image.jpg", decodeBitmap(imageUri, 2));
		postBody.put("module", "avatar");
		postBody.put("desc", "avatar");
		postBody.put("uid", UserAccount.account.uid);
		MyApplication.instance.fileManager.upload(new StringBuilder(UserAccount.UPLOAD_SERVER)
				.append("/upload/picture").toString(), postBody, new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				loadingDialog.dismiss();
				// msg.what 0 means success. Any other value only dismisses the dialog, with no
				// message shown.
				if (msg.what==0) {
					onUploadSucceed(msg.obj);
				}
				return true;
			}
		});
	}
	void onUploadSucceed(Object json){
		if (imageType==IMAGE_TYPE_AVATAR) {
			CustomToast.showToast("修改成功", true, false);
			// The new avatar URL is read from data.url, and setAvatar then loads it as a remote
			// image.
			UserAccount.account.avatarUrl=JsonUtils.getString(JsonUtils.getObject(json, "data"), "url", "");
			UserAccount.account.save(this);
			NotificationCenter.getInstance().postNotification(null, "modifyAvatar", null);
			MobclickAgent.onEvent(UserInfoActivity.this, "kEvtChangeAvatar");
			setAvatar();
		}
	}
	RequestQueue requestQueue;
	// Built-in avatars are stored as drawable names ("user1".."user7"); anything else is a remote URL
	void setAvatar(){
		if (UserAccount.account.avatarUrl.startsWith("user")) {
			Picasso.with(this)
				.load(getResources().getIdentifier(UserAccount.account.avatarUrl, "drawable", getPackageName()))
				.transform(new RoundedTransformation(0,0))
				.into(avatarImageView);
		}else{
			Picasso.with(this)
				.load(new StringBuilder(UserAccount.account.avatarUrl).append("?imageView2/1/h/100/w/100").toString())
				.transform(new RoundedTransformation(0,0))
				.into(avatarImageView);
		}
	}
	// Reads the bounds first and only downsamples images larger than about two megapixels
	Bitmap decodeBitmap(Uri uri,int sampleSize){
		try {
			InputStream input=getContentResolver().openInputStream(uri);
			BitmapFactory.Options options=new BitmapFactory.Options();
			options.inJustDecodeBounds=true;
			BitmapFactory.decodeStream(input,null,options);
			// For example, 4000×3000 is 12,000,000 pixels, which exceeds the limit, so sample size
			// 2 decodes it at 2000×1500. A 1600×1200 image has 1,920,000 pixels and is decoded at
			// full size.
			if (options.outHeight*options.outWidth>2000000) {
				options.inSampleSize=sampleSize;
			}
			input.close();
			// RGB_565 uses two bytes per pixel, half the memory of the default four-byte format.
			options.inPreferredConfig=Bitmap.Config.RGB_565;
			options.inPurgeable=true;
			options.inInputShareable=true;
			options.inJustDecodeBounds=false;
			// The first decode used up the stream, so it is opened again for the real decode. Any
			// FileNotFoundException or IOException leads to a null return.
			input=getContentResolver().openInputStream(uri);
			Bitmap bitmap=BitmapFactory.decodeStream(input,null,options);
			input.close();
			return bitmap;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
}

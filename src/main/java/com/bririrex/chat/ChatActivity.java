/*
 * Runs the customer chat screen. It loads the conversation for the user's own MQTT topic from
 * ChatManager and renders it through MessageAdapter as text, image, voice, demand-card and
 * service-card rows. It sends text, voice and image messages, uploading media first. A downloaded
 * JSON config drives the service-category grid and the rotating banner text; picking a category
 * publishes a staff request, and replies of type 2 or 5 replace the staff uid kept in sendTo. The
 * shared `messages` array is both the adapter's data and what the send, delivery and
 * activity-result handlers change, each followed by notifyDataSetChanged.
 */
package com.bririrex.chat;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response.ErrorListener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.FastJsonRequest;
import com.android.volley.toolbox.Volley;
import com.igexin.sdk.PushManager;
import com.squareup.picasso.Picasso;
import com.umeng.analytics.MobclickAgent;
import com.umeng.onlineconfig.OnlineConfigAgent;
import com.bririrex.chat.AudioRecorder2Mp3Util.OnAmplitudeChangeListener;
import com.bririrex.data.JsonUtils;
import com.bririrex.data.MD5;
import com.bririrex.data.UserAccount;
import com.bririrex.data.extra.NotificationCenter;
import com.bririrex.data.extra.NotificationCenter.OnReceiveNotificationListener;
import com.bririrex.data.extra.TimeUtils;
import com.bririrex.qinmi.BaseActivity;
import com.bririrex.qinmi.ImageListActivity;
import com.bririrex.qinmi.LoginActivity;
import com.bririrex.qinmi.MyApplication;
import com.bririrex.qinmi.R;
import com.bririrex.qinmi.UserInfoActivity;
import com.bririrex.qinmi.ViewLargeImageActivity;
import com.bririrex.qinmi.WebActivity;
import com.bririrex.views.CustomToast;
import com.bririrex.views.LoadingDialog;
import com.bririrex.views.NavigationBar;
import com.bririrex.views.NavigationBar.OnNavigationBarClickListener;
import com.bririrex.views.SlideDotView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipException;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

import utils.file.FileManager;
import utils.image.RoundedTransformation;
import utils.network.NetworkStateReceiver;
import utils.network.ResponseListenerWrapper;

public class ChatActivity extends BaseActivity implements MqttCallback, OnClickListener, OnReceiveNotificationListener {

	NavigationBar navigationBar;
	ListView listView;
	MessageAdapter messageAdapter;
	View inputBarLayout;
	VoiceManager voiceManager;
	/**
	 * JSON array of message objects for chatTopic, taken from ChatManager and replaced on
	 * loadMore, messageArrived, addFakeServerMessage and the deleteAllMessages notification. Each
	 * element carries type, from, to, st and a data object, and may also carry messageId,
	 * delivered and handled.
	 */
	Object messages;
	/**
	 * The "serviceconfig_v1_0_0" object from the decoded config; its "prompt" string and
	 * "services" array feed the service grid and its item clicks.
	 */
	Object serviceTypeConfigJson;
	/**
	 * The "bannerText" array from the decoded config, cycled one entry at a time by
	 * changeAdvertisementRunnable.
	 */
	Object advertisements;
	RequestQueue requestQueue;
	HashMap<String, String> serviceMap;
	/**
	 * Staff uid that outgoing chat messages are published to. It starts as the launch extra and is
	 * replaced by handleMessage when the server assigns staff. sendMessage refuses to send while
	 * it is empty, and its last two characters form part of the topic.
	 */
	String sendTo;
	String chatTopic;
	/**
	 * Prompt of the currently selected service, or null when none is selected. sendMessage inserts
	 * it as a local server reply before the first visible user message, and it is reset whenever
	 * the grid is shown again.
	 */
	String currentPrompt;
	
	/**
	 * Keys in the default SharedPreferences. The first two hold timestamps that throttle the
	 * config download to once per 24 hours and the "entered app" notice to once per hour.
	 */
	static final String KEY_LAST_DOWNLOAD_CONFIG = "last_download_config";
	static final String KEY_LAST_NOTIFY_SERVER = "last_notify_server";
	static final String KEY_LAST_SERVICE_DONE_TIME = "last_serivce_done_time";
	static final String KEY_SELECTED_SERVICE = "selected_service";
	
	View serviceLayout;
	
	/**
	 * Pixel top of the first visible row, saved before loadMore so the list can be restored
	 * without jumping.
	 */
	int topOffset;
	TextView advertiseTextView;
	int adIndex = 0;//广告index
	/**
	 * In seconds; the runnable multiplies it by 1000 for postDelayed.
	 */
	int adInterval = 7;//广告切换间隔时间
	
	/**
	 * Null until the config has been loaded. onResume posts it and onPause removes it, so banners
	 * rotate only while the screen is in front.
	 */
	Runnable changeAdvertisementRunnable;
	
	/**
	 * Request codes for startActivityForResult, matched in onActivityResult. They are never
	 * compared with the message type values below, even though some numbers overlap.
	 */
	static final int REQUEST_CODE_MODIFY_DEMAND = 10001;
	static final int REQUEST_CODE_CHOOSE_GALLERY_IMAGE = 10002;
	static final int REQUEST_CODE_CHOOSE_CAMERA_IMAGE = 10003;
	static final int REQUEST_CODE_PAY = 10004;
	
	/**
	 * Values of a message's "type" field. getItemViewType maps them to row layouts, and
	 * handleMessage treats any type above 10000 as displayable content, unlike the small control
	 * types 2 and 5.
	 */
	static final int MESSAGE_TYPE_TEXT = 10001;
	static final int MESSAGE_TYPE_VOICE = 10002;
	static final int MESSAGE_TYPE_IMAGE = 10003;
	static final int MESSAGE_TYPE_DEMAND = 11003;
	static final int MESSAGE_TYPE_SERVICE = 11005;
	
	/**
	 * Recorder that exists only between startRecord and stopRecord; isRecording tests this field.
	 */
	AudioRecorder2Mp3Util util;
	
	/**
	 * Image to upload: the camera output file set by chooseCameraImage, or the gallery result set
	 * by onChooseGalleryImageSucceed.
	 */
	Uri imageUri;
	
	/**
	 * Seven level frames for the recording indicator, indexed by amplitude in startRecord.
	 */
	static final int[] RECORDING_ANIM = {R.drawable.mp1, R.drawable.mp2, 
		R.drawable.mp3, R.drawable.mp4, R.drawable.mp5, 
		R.drawable.mp6, R.drawable.mp7,};
	
	/**
	 * Starts the chat screen; sendTo becomes the initial staff uid that messages are published to.
	 */
	public static void launch(Context context, String sendTo) {
		Intent intent = new Intent(context, ChatActivity.class);
		intent.putExtra("send_to", sendTo);
		context.startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// ChatManager must be initialised and started before initView, which reads its messages
		// and registers this activity as the topic callback. The request queue must exist before
		// requestCompanyInfo adds to it.
		super.onCreate(savedInstanceState);
		sendTo = getIntent().getStringExtra("send_to");
		MyApplication.instance.addActivity(this);

		ChatManager.init(this);
		ChatManager.instance.start();

		
		NotificationCenter.getInstance().registerListener(null, null, this);
		PushManager.getInstance().initialize(this.getApplicationContext());
		OnlineConfigAgent.getInstance().updateOnlineConfig(this);
		
		requestQueue = Volley.newRequestQueue(this);
		requestCompanyInfo();//获取企业信息

		initView();
		ChatManager.instance.isChatDestroyed = false;
	}

	
	/**
	 * Builds the topic from the uid plus the uid's last two characters; for example, uid "u12345"
	 * gives "/qinmi/chat/u12345/45", so a uid shorter than two characters makes substring throw.
	 * serviceLayout is assigned, and initChatBar sets inputBarLayout, before loadConfig runs,
	 * because initServiceLayout uses both. The inputEditText field is assigned here; initChatBar
	 * uses its own local reference.
	 */
	void initView() {
		setContentView(R.layout.activity_chat);
		findViewById(R.id.send_btn).setOnClickListener(this);
		String topic = "/qinmi/chat/" + UserAccount.account.uid + "/" + UserAccount.account.uid.substring(UserAccount.account.uid.length() - 2);
		messages = ChatManager.instance.getMessages(topic);//消息列表
		chatTopic = topic;
		addGreetingMessage();//增加问候语
		inputEditText = (EditText)findViewById(R.id.input_et);
		
		ChatManager.instance.addCallback(topic, this);
		listView = (ListView)findViewById(R.id.listview);
		messageAdapter = new MessageAdapter();
		listView.setAdapter(messageAdapter);
		listView.setOnScrollListener(new OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				hideSoftKeyboard();
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Fires on every scroll callback while row 0 is visible. hasMore stops the loading
				// once the stored history is exhausted.
				if (firstVisibleItem == 0 && ChatManager.instance.hasMore(chatTopic)) {
					loadMore();//列表停在第一条再继续往上推加载更多
				}
			}
		});
		// With an empty list this selects -1.
		listView.setSelection(JsonUtils.length(messages) - 1);//自动滚动到最后一条
		serviceLayout = findViewById(R.id.services_layout);
		initNavigationBar();
		initChatBar();
		loadConfig();
		chatBgImageView = (ImageView)findViewById(R.id.chat_bg_img);
		setupChatBackground();
		
	}
	
	/**
	 * Fetches the company summary and, when the response code is 0, stores data.qinmiPay (default
	 * 0) in the account. Failures are ignored, so the previous limit stays.
	 */
	void requestCompanyInfo() {
		String url = UserAccount.MAIN_HOST + "company/brief/" + UserAccount.account.companyId;
		FastJsonRequest request = new FastJsonRequest(Method.GET, url, 
				null, new ResponseListenerWrapper() {
					@Override
					public void onReceiveResponse(Object response) {
						if (JsonUtils.getInteger(response, "code", -1) == 0) {
							UserAccount.account.qinmiPayLimit = 
									JsonUtils.getLong(JsonUtils.getObject(response, "data"), "qinmiPay", 0);
						}
					}
				}, new ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError e) {
					}
				});
		requestQueue.add(request);
	}
	
	ImageView chatBgImageView;
	/**
	 * A value starting with "bkg" is treated as a drawable resource name, and anything else as a
	 * content URI. The URI image is decoded at half size when it is large. An empty value leaves
	 * the current background untouched.
	 */
	void setupChatBackground() {
		if (!TextUtils.isEmpty(UserAccount.account.chatBgUrl)) {
			if (UserAccount.account.chatBgUrl.startsWith("bkg")) {
				chatBgImageView.setImageResource(getResources().
						getIdentifier(UserAccount.account.chatBgUrl, "drawable", 
								getPackageName()));
			} else {
				chatBgImageView.setImageBitmap(decodeBitmap(Uri.parse(UserAccount.account.chatBgUrl), 2));
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		if (serviceLayout.getVisibility() == View.GONE) {
			switchServiceLayout();
		} else if (serviceLayout.findViewById(R.id.selected_service_layout).getVisibility() == View.VISIBLE){
			showServiceLayout();
		} else {
			new AlertDialog.Builder(this).setTitle("退出亲秘？")
			.setPositiveButton("退出", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			}).show();
		}
	}
	
	/**
	 * Hides the banner view when there is no text. The runnable is only built here; it starts when
	 * onResume posts it.
	 */
	void initAdvertisement() {
		adIndex = 0;
		advertiseTextView = (TextView)findViewById(R.id.advertise_tv);
		if (JsonUtils.length(advertisements) == 0) {
			advertiseTextView.setVisibility(View.GONE);
		}
		changeAdvertisementRunnable = new Runnable() {
			
			@Override
			public void run() {
				if (JsonUtils.length(advertisements) == 0) {
					return;
				}
				// Wrapping before the read keeps the index valid even if a reload shortened the
				// list; with three banners the order is 0, 1, 2, 0 and so on.
				adIndex %= JsonUtils.length(advertisements);
				advertiseTextView.setText(JsonUtils.getString(advertisements, adIndex, ""));
				// Reschedules itself, so rotation continues until onPause removes the callback.
				advertiseTextView.postDelayed(this, adInterval * 1000);
				adIndex++;
			}
		};
	}

	String generateStars() {
		int num = (int)(System.currentTimeMillis() % 3);
		StringBuffer sb = new StringBuffer("****");
		for (int i = 0; i < num; i++) {
			sb.append("*");
		}
		return sb.toString();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Tells ChatManager the chat screen is no longer in front.
		ChatManager.instance.isInBackground = true;
		if (changeAdvertisementRunnable != null) {
			advertiseTextView.removeCallbacks(changeAdvertisementRunnable);
		}
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		ChatManager.instance.isInBackground = false;
		if (changeAdvertisementRunnable != null) {
			advertiseTextView.post(changeAdvertisementRunnable);
		}
		MobclickAgent.onResume(this);
		// Clears any chat notifications once the user is looking at the chat.
		NotificationCenter.cancelAllNotification(this);
	}
	
	void hideSoftKeyboard() {
		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		if (imm.isActive()) {
			imm.hideSoftInputFromWindow(inputBarLayout.findViewById(R.id.input_et).getWindowToken(), 0);
		}
	}
	
	/**
	 * Publishes an "entered app" notice at most once per hour (3600 × 1000 ms), and not at all
	 * while the connection is lost. The timestamp is saved before sending. needRecord is false, so
	 * the notice goes only to staff and never appears in the local list.
	 */
	void notifyServer() {
		if (ChatManager.instance.connectionLost) {
			return;
		}
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MyApplication.instance);
		if (System.currentTimeMillis() - sp.getLong(KEY_LAST_NOTIFY_SERVER, 0) < 3600 * 1000) {
			return;
		}
		sp.edit().putLong(KEY_LAST_NOTIFY_SERVER, System.currentTimeMillis()).commit();
		sendMessage(generateTextMessage("[安卓v" + MyApplication.appVersion + 
				"用户已进入应用]"), false);
	}
	
	/**
	 * Keeps the visible row in place while older messages are prepended. For example, with 20 rows
	 * before and 40 after, row 20 is the previous first row, and it is restored at its old pixel
	 * offset.
	 */
	void loadMore() {
		if (listView.getChildAt(0) != null) {
			topOffset = listView.getChildAt(0).getTop();//减少闪屏
		}
		int tempLength = JsonUtils.length(messages);
		messages = ChatManager.instance.loadMore(chatTopic, 20);
		messageAdapter.notifyDataSetChanged();
		listView.setSelectionFromTop(JsonUtils.length(messages) - tempLength, topOffset);
	}
	
	EditText inputEditText;
	
	
	/**
	 * Wires the input bar. Typing swaps the attachment button for the send button. The voice
	 * button toggles between the text field and the hold-to-talk area. Touching that area records
	 * a voice message, and the home button toggles the service panel.
	 */
	void initChatBar() {
		voiceManager = new VoiceManager();
		inputBarLayout = findViewById(R.id.chat_input_layout);
		final EditText inputEditText = (EditText)inputBarLayout.findViewById(R.id.input_et);
		final Button sendButton = (Button)inputBarLayout.findViewById(R.id.send_btn);
		final View additionButton = inputBarLayout.findViewById(R.id.addition_btn);
		final ImageView voiceButton = (ImageView)inputBarLayout.findViewById(R.id.voice_btn);
		final View voiceView = inputBarLayout.findViewById(R.id.record_voice_layout);
		inputEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				if (TextUtils.isEmpty(s)) {
					additionButton.setVisibility(View.VISIBLE);
					sendButton.setVisibility(View.INVISIBLE);
				} else {
					sendButton.setVisibility(View.VISIBLE);
					additionButton.setVisibility(View.INVISIBLE);
				}
			}
		});
		
		additionButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showChooseImageDialog();
			}
		});
		voiceButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (voiceView.getVisibility() == View.VISIBLE) {
					voiceView.setVisibility(View.GONE);
					inputEditText.setVisibility(View.VISIBLE);
					voiceButton.setImageResource(R.drawable.chat_voice);
				} else {
					inputEditText.setVisibility(View.GONE);
					voiceView.setVisibility(View.VISIBLE);
					voiceButton.setImageResource(R.drawable.keyboard);
					hideSoftKeyboard();
				}
			}
		});
		voiceView.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				switch (action) {
				case MotionEvent.ACTION_DOWN:
					// Stored so that ACTION_UP can detect an upward swipe that cancels the
					// recording.
					downPointY = event.getY();
					findViewById(R.id.recording_anim_layout).setVisibility(View.VISIBLE);
					((TextView)inputBarLayout.findViewById(R.id.voice_touch_tips_tv)).setText("松开结束");
					v.setSelected(true);
					startRecord();
					break;
				case MotionEvent.ACTION_MOVE:
					break;
					
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					if (isRecording()) {
						findViewById(R.id.recording_anim_layout).setVisibility(View.GONE);
						stopRecord();
						// The length is in milliseconds, and integer division drops the fraction.
						// So 999 ms gives 0 and is rejected, and 61500 ms gives 61, which is over
						// the 60-second limit and also rejected.
						int length = voiceManager.getVoiceLength("tmp.mp3");
						if (length / 1000 == 0 || length / 1000 > 60) {
							CustomToast.showToast("录音时间太短！", false, false);
							break;
						}
						// 手指上滑超过30像素视为取消发送
						if (downPointY - event.getY() < 30) {
							uploadVoiceAndSendMessage(length / 1000, "tmp.mp3");
						}
					}
					break;
				default:
					break;
				}
				// Consumes every event so the view keeps receiving MOVE and UP after DOWN.
				return true;
			}
		});
		inputBarLayout.findViewById(R.id.home_btn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switchServiceLayout();
			}
		});
	}
	float downPointY = 0;
	/**
	 * False until the first recording; from then on each startRecord calls cleanFile(3) on the
	 * reused paths before recording again.
	 */
	boolean canClean = false;
	/**
	 * Creates the recorder lazily, writing raw audio and the converted tmp.mp3 into the audio
	 * directory, and maps amplitude updates onto the level animation.
	 */
	void startRecord() {
		if (util == null) {
			util = new AudioRecorder2Mp3Util(this, 
					MyApplication.instance.fileManager.getAudioDir() + "/tmp.raw", 
					MyApplication.instance.fileManager.getAudioDir() + "/tmp.mp3");
		}
		if (canClean) {
			util.cleanFile(3);
		}

		final ImageView recordingImg = (ImageView)findViewById(R.id.recording_img);
		util.setOnAmplitudeChangeListener(new OnAmplitudeChangeListener() {
			
			@Override
			public void onAmplitudeChange(int amp) {
				// Maps amplitude onto the seven frames and clamps the result. amp 70 gives
				// (70-40)/6 = 5, amp 100 gives 10 and is clamped to 6, and amp 20 gives -3 and is
				// clamped to 0.
				int index = (amp - 40) / 6;
				if (index >= RECORDING_ANIM.length) {
					index = RECORDING_ANIM.length - 1;
				} else if (index < 0) {
					index = 0;
				}
				recordingImg.setImageResource(RECORDING_ANIM[index]);
			}
		});
		util.startRecording();
		canClean = true;
	}

	
	/**
	 * True whenever a recorder object exists, that is, between startRecord and stopRecord.
	 */
	boolean isRecording() {
		return util != null ? true : false;
	}
	
	/**
	 * Converts the recording to tmp.mp3 before cleaning up and closing the recorder. Clearing util
	 * afterwards makes isRecording false and makes the next startRecord build a fresh recorder.
	 */
	void stopRecord() {
		if (util != null) {
			((TextView)inputBarLayout.findViewById(R.id.voice_touch_tips_tv)).setText(R.string.touch_to_speak);
			inputBarLayout.findViewById(R.id.record_voice_layout).setSelected(false);
			util.stopRecordingAndConvertFile();
			util.cleanFile(1);
			util.close();
			util = null;
		}
	}

	public void onServiceLayoutCancelClick(View v) {
		switchServiceLayout();
	}
	
	/**
	 * Resets the prompt text, then hides the panel if it is visible and otherwise shows the grid
	 * state.
	 */
	void switchServiceLayout() {
		hideSoftKeyboard();
		((TextView)inputBarLayout.findViewById(R.id.prompt_tv)).setText("您可以直接\n告诉我您的需求");
		if (serviceLayout.getVisibility() == View.VISIBLE) {
			serviceLayout.setVisibility(View.GONE);
			inputBarLayout.findViewById(R.id.prompt_tv).setVisibility(View.GONE);
		} else {
			showServiceLayout();
		}
	}
	
	/**
	 * Returns the panel to its grid state and clears currentPrompt, so the next message sent gets
	 * no local prompt reply.
	 */
	void showServiceLayout() {
		inputBarLayout.findViewById(R.id.prompt_tv).setVisibility(View.VISIBLE);
		serviceLayout.setVisibility(View.VISIBLE);
		findViewById(R.id.selected_service_layout).setVisibility(View.GONE);
		serviceLayout.findViewById(R.id.tohome_img).setVisibility(View.GONE);
		findViewById(R.id.service_gv).setVisibility(View.VISIBLE);
		currentPrompt = null;
	}
	
	/**
	 * Reads the whole file in 1 KB chunks into memory for the upload body; returns null if the
	 * file is missing or a read fails.
	 */
	byte[] decodeVoice(String path) {
		File file = new File(path);
		try {
			FileInputStream fis = new FileInputStream(file);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buff = new byte[1024];
			int len = 0;
			while ((len = fis.read(buff)) != -1) {
				baos.write(buff, 0, len);
			}
			baos.flush();
			fis.close();
			return baos.toByteArray();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Uploads the MP3 bytes under the field "voice.mp3". On success (msg.what 0) it sends a voice
	 * message with the returned URL. It then renames tmp.mp3 to the URL's MD5, which is the file
	 * name VoiceManager.play and incoming voice downloads use. On failure it sends staff a notice
	 * that does not appear in the local list.
	 */
	void uploadVoiceAndSendMessage(final int length, String path) {
		final LoadingDialog loadingDialog = LoadingDialog.createLoadingDialog(this);
		loadingDialog.show();
		HashMap<String, Object> postBody = new HashMap<String, Object>();
		postBody.put("voice.mp3", decodeVoice(MyApplication.instance.fileManager.getAudioDir() + File.separator + path));
		postBody.put("module", "chat");
		postBody.put("uid", UserAccount.account.uid);
		postBody.put("desc", "聊天语音");
		MyApplication.instance.fileManager.upload(UserAccount.UPLOAD_SERVER + "/upload/audio", postBody, new Handler.Callback() {
			
			@Override
			public boolean handleMessage(Message msg) {
				loadingDialog.dismiss();
				if (msg.what == 0) {
					String url = JsonUtils.getString(JsonUtils.getObject(msg.obj, "data"), "url", "");
					MobclickAgent.onEvent(ChatActivity.this, "kEvtChat", "语音");
					sendMessage(generateVoiceMessage(url, length));
					MyApplication.instance.fileManager.getAudioFileHelper().rename("tmp.mp3", MD5.getMD5(url));
				} else {
					CustomToast.showToast("发送失败，请稍候再试", false, false);
					sendMessage(generateTextMessage("[用户发送语音失败]"), false);
				}
				return true;
			}
		});
	}
	
	String generateQiniuToken(String url) {
		String tmpUrl = url + "?e=" + System.currentTimeMillis() / 1000 + 8640000;
		String secrectKey = "";
		String accessKey = "";
		String token = accessKey + ":" + Base64.encodeToString(MD5.getHmacsha1(tmpUrl, secrectKey), Base64.DEFAULT);
		return token;
	}
	
	/**
	 * Item 0 opens the camera, and item 1 opens the in-app image list.
	 */
	void showChooseImageDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("选择图片");
		alert.setItems(new String[] {"拍照", "选择手机中的图片"}, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) {
					chooseCameraImage();
				} else if (which == 1) {
					chooseGalleryImage();
				}
			}
		});
		alert.show();
	}
	
	void chooseGalleryImage() {
		Intent intent = new Intent(this, ImageListActivity.class);
		startActivityForResult(intent, REQUEST_CODE_CHOOSE_GALLERY_IMAGE);
	}
	
	/**
	 * The camera writes into tmp.jpg through EXTRA_OUTPUT, so the result intent is not needed
	 * later. Any RuntimeException when starting the camera, such as a missing camera app, shows a
	 * toast instead.
	 */
	void chooseCameraImage() {
		try {
		imageUri = Uri.fromFile(MyApplication.instance.fileManager.getImageFileHelper().readAsFile("tmp.jpg"));
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		startActivityForResult(intent, REQUEST_CODE_CHOOSE_CAMERA_IMAGE);
		} catch (RuntimeException e) {
			CustomToast.showToast("照相机不可用", false, false);
		}
	}
	
	/**
	 * Uses the unzipped cached config if it was downloaded less than 24 hours ago and decodes.
	 * Otherwise it saves the download time first, fetches the zip, unzips it into the data
	 * directory, and decodes it. Either path then builds the service grid and the banner runnable.
	 */
	void loadConfig() {
		final String path = MyApplication.instance.fileManager.getDataDir() + File.separator + "softconfig.json.zip";
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MyApplication.instance);
		if (System.currentTimeMillis() - sp.getLong(KEY_LAST_DOWNLOAD_CONFIG, 0) < 24 * 3600 * 1000 && 
				decodeConfig(path)) {
			initServiceLayout();
			initAdvertisement();
		} else {
			sp.edit().putLong(KEY_LAST_DOWNLOAD_CONFIG, System.currentTimeMillis()).commit();

		    MyApplication.instance.fileManager.downloadFile("http://files.example/softconfig/softconfig.json.zip", 
		    		path, new Handler.Callback() {
				
				@Override
				public boolean handleMessage(Message msg) {
					try {
						FileManager.unzipFile(new File(path), MyApplication.instance.fileManager.getDataDir());
						decodeConfig(path);
						initServiceLayout();
						initAdvertisement();
					} catch (ZipException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					
					return true;
				}
			});
		}
	}

	/**
	 * Returns true as soon as the file can be read and parsed, even if either key is missing. The
	 * path argument is not read; the unzipped softconfig.json in the data directory is always
	 * used. Newlines are removed before parsing.
	 */
	boolean decodeConfig(String path) {
		try {
			InputStream is = MyApplication.instance.fileManager.getDataFileHelper().readAsInputStream("softconfig.json");
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int c;
			
			while ((c = is.read()) != -1) {
				baos.write(c);
			}
			is.close();
			baos.flush();
			Object config = JsonUtils.Parse(new String(baos.toByteArray(), "UTF-8").replace("\n", ""));
 			serviceTypeConfigJson = JsonUtils.getObject(config, "serviceconfig_v1_0_0");
 			advertisements = JsonUtils.getObject(config, "bannerText");
 			return true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	boolean selectedService() {
		return PreferenceManager.getDefaultSharedPreferences(MyApplication.instance).getBoolean(KEY_SELECTED_SERVICE, false);
	}
	
	void marServiceSelected(boolean selected) {
		PreferenceManager.getDefaultSharedPreferences(MyApplication.instance).
		edit().putBoolean(KEY_SELECTED_SERVICE, selected).commit();
	}
	
	/**
	 * A value of 0 makes the next addGreetingMessage treat the 24-hour window as elapsed.
	 */
	void markServiceDoneTime(long time) {
		PreferenceManager.getDefaultSharedPreferences(MyApplication.instance).
		edit().putLong(KEY_LAST_SERVICE_DONE_TIME, time).commit();
	}
	
	/**
	 * Stores the current time when at least 24 hours have passed since the stored time, which
	 * includes the default of 0. It only updates that timestamp.
	 */
	void addGreetingMessage() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MyApplication.instance);
		if (System.currentTimeMillis() - sp.getLong(KEY_LAST_SERVICE_DONE_TIME, 0) >= 24 * 3600 * 1000) {
			markServiceDoneTime(System.currentTimeMillis());
		}
	}
	
	/**
	 * When ChatManager reports new messages, hides the panel and prompt so the conversation is
	 * visible; clearing the flag makes this happen once. Clicking a grid item fades the grid out,
	 * shows the chosen service with its icon, sends staff a hidden notice, records its prompt as
	 * currentPrompt, and publishes a staff request for its serviceType.
	 */
	void initServiceLayout() {
		
		serviceMap = new HashMap<String, String>();
		if (ChatManager.instance.hasNewMessage) {
			inputBarLayout.findViewById(R.id.prompt_tv).setVisibility(View.GONE);
			serviceLayout.setVisibility(View.GONE);
		}
		ChatManager.instance.hasNewMessage = false;
		serviceLayout.setOnClickListener(this);
		final GridView gv = (GridView)findViewById(R.id.service_gv);
		serviceLayout.findViewById(R.id.service_loading_progress).setVisibility(View.GONE);
		TextView msgTextView = ((TextView)serviceLayout.findViewById(R.id.msg_tv));
		msgTextView.setText(JsonUtils.getString(serviceTypeConfigJson, "prompt", ""));
		gv.setAdapter(new ServiceAdapter(JsonUtils.getObject(serviceTypeConfigJson, "services")));
		final ImageView tohomeImageView = (ImageView)serviceLayout.findViewById(R.id.tohome_img);
		tohomeImageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				hideSoftKeyboard();
				gv.setVisibility(View.VISIBLE);
				findViewById(R.id.selected_service_layout).setVisibility(View.GONE);
				v.setVisibility(View.GONE);
				currentPrompt = null;
			}
		});
		adjustServiceImageSize(tohomeImageView);
		gv.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				runHideViewAnim(gv, 500);
				View v = findViewById(R.id.selected_service_layout);
				TextView nameTextView = (TextView)v.findViewById(R.id.selected_service_tv);
				Object service = JsonUtils.getObject(JsonUtils.getObject(serviceTypeConfigJson, "services"), position);
				nameTextView.setText(JsonUtils.getString(service, "serviceName", ""));
				TextView promptTextView = (TextView)inputBarLayout.findViewById(R.id.prompt_tv);
				promptTextView.setText(JsonUtils.getString(service, "prompt", 
						""));
				sendMessage(generateTextMessage("[用户选择了：" + nameTextView.getText().toString() + "]"), false);
				ImageView img = (ImageView)v.findViewById(R.id.selected_service_img);
				adjustServiceImageSize(img);
				String url = JsonUtils.getString(service, "iconUrl", "");
				if (url.startsWith("http")) {
					Picasso.with(parent.getContext()).load(url).into(img);
				} else {
					// Strips a four-character extension to form a drawable name; for example,
					// "food.png" becomes "category_food". An icon value shorter than four
					// characters makes substring throw.
					int res = getResources().getIdentifier("category_" + url.substring(0, url.length() - 4), 
							"drawable", getPackageName());
					Picasso.with(parent.getContext()).load(res).into(img);
				}
				runShowViewAnim(v, 500);
				runShowViewAnim(serviceLayout.findViewById(R.id.tohome_img), 500);
				MobclickAgent.onEvent(ChatActivity.this, "kEvtPickCategory", nameTextView.getText().toString());
				currentPrompt = JsonUtils.getString(service, "prompt", "");
				requestStaff(JsonUtils.getInteger(service, "serviceType", 0), false);
			}
		});
		gv.setOnScrollListener(new OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				hideSoftKeyboard();
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
	}
	
	/**
	 * Publishes a type 1 request whose "to" field is the service type as text, on topic
	 * "/qinmi/category/<type>/<first digit>"; serviceType 305 gives "/qinmi/category/305/3". With
	 * excludeCurrent, the current sendTo is sent as excludeUid, which handleMessage uses when a
	 * type 5 reply names no staff.
	 */
	void requestStaff(int serviceType, boolean excludeCurrent) {
		String type = "" + serviceType;
		Object json = JsonUtils.New(false);
		Object data = JsonUtils.New(false);
		if (excludeCurrent) {
			JsonUtils.setString(data, "excludeUid", sendTo);
		}
		
		JsonUtils.setInteger(json, "type", 1);
		JsonUtils.setString(json, "from", UserAccount.account.uid);
		JsonUtils.setString(json, "to", type);
		JsonUtils.setLong(json, "id", System.currentTimeMillis());
		JsonUtils.setLong(json, "st", System.currentTimeMillis());

		JsonUtils.setObject(json, "data", data);
		String topic = "/qinmi/category/" + serviceType + "/" + type.substring(0, 1);
		ChatManager.instance.sendMessage(topic, json.toString());
	}

	/**
	 * Makes the view invisible, fades it from 0 to 1 alpha over the given time, and sets it
	 * VISIBLE when the fade ends.
	 */
	void runShowViewAnim(final View view, long time) {
		AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
		alphaAnimation.setDuration(time);
		alphaAnimation.setFillBefore(true);
		alphaAnimation.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				view.setVisibility(View.VISIBLE);
			}
		});
		view.setVisibility(View.INVISIBLE);
		view.startAnimation(alphaAnimation);
	}

	/**
	 * Fades the view out, then sets it GONE so the layout also closes the space it took.
	 */
	void runHideViewAnim(final View view, long time) {
		AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
		alphaAnimation.setDuration(time);
		alphaAnimation.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				view.setVisibility(View.GONE);
			}
		});
		view.startAnimation(alphaAnimation);
	}

	/**
	 * Makes the image square at a quarter of the screen width minus 20 dp; at 1080 px wide and
	 * density 3 that is 270 − 60 = 210 px.
	 */
	void adjustServiceImageSize(ImageView img) {
		ViewGroup.LayoutParams lp = img.getLayoutParams();
		lp.width = MyApplication.screenWidth / 4 - (int)(20 * MyApplication.screenDensity);
		lp.height = lp.width;
		img.setLayoutParams(lp);
	}
	
	void initNavigationBar() {
		navigationBar = (NavigationBar)findViewById(R.id.navi_bar);
		navigationBar.setCenterImage(R.drawable.qm_title);
		navigationBar.setLeftText("亲秘活动");
		navigationBar.setRightText("用户信息");
		navigationBar.setOnNavigationBarClickListener(new OnNavigationBarClickListener() {
			
			@Override
			public void onRightClick(View navi) {
				UserInfoActivity.launch(navi.getContext());
			}
			
			@Override
			public void onLeftClick(View navi) {
				openAboutActivity();
			}

			@Override
			public void onCenterClick(View navi) {
				hideSoftKeyboard();
			}
		});
		// Long-pressing the title shows the client id and staff uid, plus an option to clear the
		// chat. Only index 2 does anything. Returning false leaves the long press unconsumed.
		navigationBar.getCenterImageView().setOnLongClickListener(new OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				AlertDialog.Builder alert = new AlertDialog.Builder(v.getContext());
				alert.setItems(new String[] {"uid:" + ChatManager.instance.client.getClientId(), "cid:" + sendTo, 
				        "清除聊天消息"}, 
						new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case 2:
									ChatManager.instance.deleteAllMessages(chatTopic);
									break;
								default:
									break;
								}
							}
						});
				alert.show();
				return false;
			}
		});
	}
	
	/**
	 * Opens the in-app web page with a fixed URL and title.
	 */
	void openAboutActivity() {
		Intent intent = new Intent(this, WebActivity.class);
		intent.putExtra("url", "http://events.example");
		intent.putExtra("title", "亲秘活动");
		startActivity(intent);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		ChatManager.instance.isChatDestroyed = true;
		ChatManager.instance.removeCallback(this);
		ChatManager.instance.reduceMemoryMessage(chatTopic, 20);
		MyApplication.instance.removeActivity(this);
		NotificationCenter.getInstance().unregisterListener(this);
		ChatManager.instance.stop();
		requestQueue.stop();
	}

	/**
	 * Renders `messages` with nine row types. Because ListView recycles views only within a type,
	 * fillCell must reset every field a row type uses on each bind.
	 */
	class MessageAdapter extends BaseAdapter {
		
		@Override
		public int getCount() {
			return JsonUtils.length(messages);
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
		public int getViewTypeCount() {
			// Must be greater than every value getItemViewType returns, which is 0 to 8.
			return 9;
		}
		
		/**
		 * Own text messages use 1 and others use 0; demand cards use 2 and service cards 3; images
		 * use 6 for own and 5 for others; voice uses 8 for own and 7 for others; any other type
		 * falls back to 4. "Own" means the from field equals the account uid.
		 */
		@Override
		public int getItemViewType(int position) {
			int type = getMessagType(position);
			if (type == MESSAGE_TYPE_TEXT) {
				return getUid(position).equals(UserAccount.account.uid) ? 1 : 0;
			} else if (type == MESSAGE_TYPE_DEMAND) {
				return 2;
			} else if (type == MESSAGE_TYPE_SERVICE) {
				return 3;
			} else if (type == MESSAGE_TYPE_IMAGE) {
				return getUid(position).equals(UserAccount.account.uid) ? 6 : 5;
			} else if (type == MESSAGE_TYPE_VOICE) {
				return getUid(position).equals(UserAccount.account.uid) ? 8 : 7;
			}
			return 4;
		}
		
		@Override
		public View getView(int position, View convertView, final ViewGroup parent) {
			// Inflates only when there is no recycled view of this type, but fills the row on
			// every call.
			if (convertView == null) {
				convertView = loadView(position, parent);
			}
			fillCell(convertView, position);
			return convertView;
		}

		
		View loadView(int position, ViewGroup parent) {
			View view = null;
			int type = getItemViewType(position);
			if (type == 0) {
				view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_left_text_message, parent, false);
			} else if (type == 1) {
				view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_right_text_message, parent, false);
			} else if (type == 2) {
				view = loadDemandView(position, parent);
			} else if (type == 3) {
				view = loadServiceView(position, parent);
			} else if (type == 4){
				view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_chat_service_type, parent, false);
			} else if (type == 5) {
				view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_left_image_message, parent, false);
			} else if (type == 6) {
				view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_right_image_message, parent, false);
			} else if (type == 7) {
				view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_left_voice_message, parent, false);
			} else if (type == 8) {
				view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_right_voice_message, parent, false);
			}
			return view;
		}
		
		View loadDemandView(int position, ViewGroup parent) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_demand_card, parent, false);
			return view;
		}

		View loadServiceView(int position, ViewGroup parent) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_service_card, parent, false);
			return view;
		}
		
		void detectUrl(TextView textView, String text) {
			StringBuffer sb = new StringBuffer(text + " ");
			Pattern pattern = Pattern.compile("(https?)");
			Matcher matcher = pattern.matcher(text);
			final ArrayList<Integer> spaces = new ArrayList<Integer>();
			
			// 在每个链接前插入空格，便于下面的正则截取链接
			while (matcher.find()) {
				sb.insert(matcher.start() + spaces.size(), ' ');
				spaces.add(matcher.start());
			}
			pattern = Pattern.compile("(https?://.+?)([\\u4e00-\\u9fa5]|\\s)");
			matcher = pattern.matcher(sb);
			SpannableString ss = new SpannableString(sb);
			while (matcher.find()) {
				final String url = matcher.group(1);
				ss.setSpan(new ClickableSpan() {
					
					@Override
					public void onClick(View widget) {
						Intent intent = new Intent(ChatActivity.this, WebActivity.class);
						intent.putExtra("url", url);
						startActivity(intent);
					}
					
					@Override
					public void updateDrawState(TextPaint ds) {
						ds.setColor(getResources().getColor(R.color.text_blue));
						ds.setUnderlineText(true);
					}
				}, matcher.start(1), matcher.end(1), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			}
			// Link clicks need LinkMovementMethod. It is cleared on rows without links because
			// recycled views keep the previous setting.
			if (spaces.size() > 0) {
				textView.setMovementMethod(LinkMovementMethod.getInstance());
			} else {
				textView.setMovementMethod(null);
			}
			textView.setText(ss);
		}
		
		/**
		 * Sets the activity as every row's click listener, so tapping a row hides the keyboard. It
		 * then binds content by view type, and for own messages also binds the delivery spinner
		 * and the avatar.
		 */
		void fillCell(View view, int position) {
			view.setOnClickListener(ChatActivity.this);
			int type = getItemViewType(position);
			if (type == 0 || type == 1) {
				final TextView textView = (TextView)view.findViewById(R.id.msg_tv);
				String text = JsonUtils.getString(JsonUtils.getObject(
						JsonUtils.getObject(messages, position),"data"), "text", "");
				detectUrl(textView, text);
				textView.setOnLongClickListener(new OnLongClickListener() {

					@Override
					public boolean onLongClick(View v) {
						MyApplication.copyText(textView.getText().toString());
						CustomToast.showToast("已复制", true, false);
						return true;//true 不触发点击事件
					}
				});
			} else if (type == 2) {
				fillDemandCard(view, position);
			} else if (type == 3) {
				fillSeriviceCard(view, position);
			} else if (type == 5 || type == 6) {
				final ImageView imageView = (ImageView)view.findViewById(R.id.content_img);
				final String url = JsonUtils.getString(JsonUtils.getObject(JsonUtils.getObject(
						messages, position),"data"), "url", "");
				if (!TextUtils.isEmpty(url)) {
					// Loads a thumbnail by adding a 100-by-100 image query to the URL. Clearing
					// the bitmap when there is no URL stops a recycled row from showing an old
					// image.
					Picasso.with(view.getContext()).load(url + "?imageView2/1/w/100/h/100").into(imageView);
				} else {
					imageView.setImageBitmap(null);
				}
				imageView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if (!TextUtils.isEmpty(url)) {
							ViewLargeImageActivity.launch(v.getContext(), url);
						}
					}
				});
			} else if (type == 8 || type == 7) {
				Object data = JsonUtils.getObject(JsonUtils.getObject(
						messages, position),"data");
				TextView tv = (TextView)view.findViewById(R.id.content_tv);
				final AnimationDrawable anim = (AnimationDrawable)view.findViewById(R.id.play_audio_img).getBackground();
				tv.setText(JsonUtils.getInteger(data, "length", 0) + "\"");
				final String url = JsonUtils.getString(data, "url", "");
				view.findViewById(R.id.audio_layout).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						anim.start();
						voiceManager.stop();
						// Plays the locally saved file named by the URL's MD5, stopping any clip
						// already playing; when playback ends, the animation is reset to its first
						// frame.
						voiceManager.play(MD5.getMD5(url), new OnCompletionListener() {
							
							@Override
							public void onCompletion(MediaPlayer mp) {
								anim.stop();
								anim.selectDrawable(0);
							}
						});
					}
				});
			}
			// Rows 1, 6 and 8 are the user's own messages. The spinner shows only while the
			// message is undelivered and at most 30 seconds old. So an unconfirmed message sent 10
			// s ago shows it, and one sent 40 s ago does not.
			if (type == 1 || type == 6 || type == 8) {
				// 未确认送达且发送不足30秒时显示进度条
				if (JsonUtils.getInteger(JsonUtils.getObject(messages, position), "delivered", 0) != 1 && 
						 System.currentTimeMillis() - JsonUtils.getLong(JsonUtils.getObject(
									messages, position),"st", 0) <= 30 * 1000) {
					view.findViewById(R.id.progressbar).setVisibility(View.VISIBLE);
				} else {
					view.findViewById(R.id.progressbar).setVisibility(View.GONE);
				}
				if (!TextUtils.isEmpty(UserAccount.account.avatarUrl)) {
					ImageView avatarImageView = (ImageView)view.findViewById(R.id.avatar_img);
					// An avatar starting with "user" is a bundled drawable name, and anything else
					// is a URL with a 100-by-100 size query.
					if (UserAccount.account.avatarUrl.startsWith("user")) {
						Picasso.with(view.getContext()).load(getResources().
								getIdentifier(UserAccount.account.avatarUrl, "drawable", 
										getPackageName())).transform(new RoundedTransformation(0, 0)).into(avatarImageView);
					} else {
						Picasso.with(view.getContext()).load(UserAccount.account.avatarUrl + "?imageView2/1/h/100/w/100").
						transform(new RoundedTransformation(0, 0)).into(avatarImageView);
					}
				}
			}
			fillTimeStamp(view, position);

		}
		
		/**
		 * Only layouts that contain time_tv show a time. The choice is based on elapsed time, not
		 * calendar days, so a message from 23 hours ago, even yesterday, shows only hours and
		 * minutes.
		 */
		void fillTimeStamp(View view, int position) {
			TextView tv = (TextView)view.findViewById(R.id.time_tv);
			if (tv != null) {
				long time = JsonUtils.getLong(JsonUtils.getObject(messages, position), "st", 0);
				if (System.currentTimeMillis() - time < 24 * 3600 * 1000) {
					tv.setText(TimeUtils.timestampToDateString(time, "HH:mm"));
				} else {
					tv.setText(TimeUtils.timestampToDateString(time, "MM月dd日 HH:mm"));
				}
			}
		}
		
		/**
		 * Rebuilds the attribute rows from data.serviceContent, clearing them first because the
		 * view may be recycled. An empty formatted value gets a red marker text. The buttons are
		 * hidden once the card is marked handled.
		 */
		void fillDemandCard(final View view, final int position) {
			LinearLayout ll = (LinearLayout)view.findViewById(R.id.attrs_layout);
			final Object messageData = JsonUtils.getObject(JsonUtils.getObject(
					JsonUtils.getObject(messages, position), "data"), "serviceContent");
			ll.removeAllViews();
			for (int i = 0; i < JsonUtils.length(messageData); i++) {
				TextView tv = new TextView(view.getContext());
				Object item = JsonUtils.getObject(messageData, i);
				tv.setText(JsonUtils.getString(item, "name", "") + "：" + 
						DataTypeUtils.getFormattedText(item));
				if (TextUtils.isEmpty(DataTypeUtils.getFormattedText(item))) {
					tv.setText(tv.getText() + "[请补充]");
					tv.setTextColor(Color.RED);
				}
				ll.addView(tv);
				
			}	
			if (JsonUtils.getInteger(JsonUtils.getObject(messages, position), "handled", 0) == 1) {
				view.findViewById(R.id.btn_layout).setVisibility(View.GONE);
			} else {
				view.findViewById(R.id.btn_layout).setVisibility(View.VISIBLE);
			}

			TextView titleTextView = (TextView)view.findViewById(R.id.cell_title);
			final String serviceName = JsonUtils.getString((JsonUtils.getObject(
					JsonUtils.getObject(messages, position),"data")), "name", "");
			titleTextView.setText(serviceName);
			// Passes the same serviceContent as both "attrs" and "data", along with the row index.
			// onActivityResult writes the edited "data" back into the message at that index.
			view.findViewById(R.id.modify_btn).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(ChatActivity.this, ModifyDemandCardActivity.class);
					intent.putExtra("attrs", messageData.toString());
					intent.putExtra("data", messageData.toString());
					intent.putExtra("index", position);
					intent.putExtra("service_name", serviceName);
					startActivityForResult(intent, REQUEST_CODE_MODIFY_DEMAND);
				}
			});
			
			// Hides the buttons at once, saves handled=1 to the list and to ChatManager, then
			// sends the card back to the staff.
			view.findViewById(R.id.confirm_btn).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					view.findViewById(R.id.btn_layout).setVisibility(View.GONE);
					Object msg = JsonUtils.getObject(messages, position);
					JsonUtils.setInteger(msg, "handled", 1);
					JsonUtils.setObject(messages, position, msg);
					ChatManager.instance.updateMessage(msg);
					sendDemandCardBack(msg);
					
				}
			});
		}
		
		/**
		 * Counts attributes that DataTypeUtils reports as visible; used to size the service card.
		 */
		int getVisibleCount(Object json) {
			int count = 0;
			for (int i = 0; i < JsonUtils.length(json); i++) {
				if (DataTypeUtils.isAttrVisible(JsonUtils.getObject(json, i))) {
					count++;
				}
			}
			return count;
		}
		
		/**
		 * The pager height is 25 dp per visible attribute of the first page plus 36 dp, at least
		 * 140 dp, plus 40 dp for the confirm button when the card is unhandled. At density 2 with
		 * 5 visible attributes that is 250 + 72 = 322 px, which is above the 280 px minimum, and
		 * unhandled it becomes 402 px. A new pager adapter and dot count are set on each bind.
		 */
		void fillSeriviceCard(View view, int position) {
			boolean handled = false;
			ViewPager viewPager = (ViewPager)view.findViewById(R.id.viewpager);
			Object data = JsonUtils.getObject(JsonUtils.getObject(messages, position), "data");
			Object service = JsonUtils.getObject(data, "suggestContent");
			
			ViewGroup.LayoutParams lp = viewPager.getLayoutParams();
			lp.height = (int)(25 * MyApplication.screenDensity * getVisibleCount(
					JsonUtils.getObject(service, 0))) + (int)(36 * MyApplication.screenDensity);
			if (JsonUtils.getInteger(
					JsonUtils.getObject(messages, position), "handled", 0) == 1) {
				handled = true;
			}
			lp.height = (int)(lp.height < 140 * MyApplication.screenDensity ? 140 * MyApplication.screenDensity : lp.height);
			if (!handled) {
				lp.height += (40 * MyApplication.screenDensity);
			}
			final SlideDotView slideDotView = (SlideDotView)view.findViewById(R.id.slidedotview);
			slideDotView.removeAllViews();
			slideDotView.init(JsonUtils.length(service));
			viewPager.setLayoutParams(lp);
			viewPager.setOnPageChangeListener(new OnPageChangeListener() {
				
				@Override
				public void onPageSelected(int position) {
					slideDotView.setSelected(position);
				}
				
				@Override
				public void onPageScrolled(int position, float positionOffset,
						int positionOffsetPixels) {
				}
				
				@Override
				public void onPageScrollStateChanged(int state) {
				}
			});
			viewPager.setAdapter(new ServiceCardPagerAdpter(view.getContext(), 
					position, service, 
					JsonUtils.getString(data, "name", ""), handled));
		}
		
		
	}
	
	/**
	 * Grid of service categories from the config's "services" array. An icon value starting with
	 * "http" loads from the network; any other value is resolved as a "category_" drawable, with
	 * the launcher icon used when no such drawable exists.
	 */
	class ServiceAdapter extends BaseAdapter {

		
		Object serviceJson;
		
		public ServiceAdapter(Object serviceJson) {
			this.serviceJson = serviceJson;
		}
		
		@Override
		public int getCount() {
			return JsonUtils.length(serviceJson);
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
			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_chat_service_type_item, parent, false);
			}
			TextView nameTextView = (TextView)convertView.findViewById(R.id.service_name_tv);
			Object item = JsonUtils.getObject(serviceJson, position);
			nameTextView.setText(JsonUtils.getString(item, "serviceName", ""));
			ImageView img = (ImageView)convertView.findViewById(R.id.service_img);
			adjustServiceImageSize(img);
			String url = JsonUtils.getString(item, "iconUrl", "");
			if (url.startsWith("http")) {//网络图片
				Picasso.with(parent.getContext()).load(url).into(img);
			} else {
				int res = getResources().getIdentifier("category_" + url.substring(0, url.length() - 4), 
						"drawable", getPackageName());
				if (res == 0) {
					res = R.drawable.ic_launcher;
				}
				Picasso.with(parent.getContext()).load(res).into(img);
			}
			return convertView;
		}
		
	}
	
	/**
	 * One page per suggested option of a service card. currentIndex is the message's position in
	 * `messages`, used when paying. Pages are inflated once and cached in views, so they can be
	 * added back after ViewPager destroys them.
	 */
	class ServiceCardPagerAdpter extends PagerAdapter {

		Object pageJson;
		Context context;
		int currentIndex;
		String serviceName;
		boolean handled = false;
		View[] views;
		
		public ServiceCardPagerAdpter(Context context, int index, Object pageJson, String serviceName, boolean handled) {
			this.pageJson = pageJson;
			this.context = context;
			currentIndex = index;
			this.serviceName = serviceName;
			this.handled = handled;
			views = new View[JsonUtils.length(this.pageJson)];
		}

		@Override
		public int getCount() {
			return JsonUtils.length(pageJson);
		}
		
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Builds the page from a title row followed by one row per attribute. An "imageUrl"
			// attribute fills the image instead of adding a row; the image is hidden when that
			// value is empty. Price attributes are coloured.
			if (views[position] == null) {
				LayoutInflater inflater = LayoutInflater.from(context);
				View view = inflater.inflate(R.layout.service_card_item_view, 
						container, false);
				ImageView img = (ImageView)view.findViewById(R.id.purchase_img);
				LinearLayout ll = (LinearLayout)view.findViewById(R.id.attrs_layout);
				final Object page = JsonUtils.getObject(pageJson, position);
				TextView titleTextView = new TextView(context);
				titleTextView.setTextSize(30);
				titleTextView.setTextColor(Color.DKGRAY);
				titleTextView.setText(serviceName);
				ll.addView(titleTextView);
				for (int i = 0; i < JsonUtils.length(page); i++) {
					Object item = JsonUtils.getObject(page, i);
					TextView textView = new TextView(context);
					String name = JsonUtils.getString(item, "name", "");
					String value = DataTypeUtils.getFormattedText(item);
					textView.setTextColor(Color.DKGRAY);
					textView.setText(name + "：" + value);
					textView.setSingleLine();
					textView.setEllipsize(TruncateAt.END);
					
					if (JsonUtils.getString(item, "key", "").equals("imageUrl")) {
						final String imgUrl = JsonUtils.getString(item, "value", "");
						if (!TextUtils.isEmpty(imgUrl)) {
							Picasso.with(context).load(imgUrl).into(img);
							img.setOnClickListener(new OnClickListener() {
								
								@Override
								public void onClick(View v) {
									ViewLargeImageActivity.launch(v.getContext(), imgUrl);
								}
							});
						} else {
							img.setVisibility(View.GONE);
						}
					} else if (DataTypeUtils.isAttrVisible(item)) {
						ll.addView(textView);
					}
					
					if (JsonUtils.getString(item, "dataType", "").equals("price")) {
						textView.setTextColor(getResources().getColor(R.color.theme_blue));
					}
				}
				views[position] = view;
				Button btn = (Button)view.findViewById(R.id.confirm_btn);
				if (handled){
					btn.setVisibility(View.GONE);
				}
				
				// Resets the service-done time to 0 and opens payment with this page's JSON, the
				// message's serviceRequestId and serviceType, and the row index.
				btn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						markServiceDoneTime(0);
						Object data = JsonUtils.getObject(JsonUtils.getObject(messages, currentIndex), "data");
						ConfirmPayActivity.launch(ChatActivity.this, page.toString(),
								JsonUtils.getString(data, "serviceRequestId", ""), 
								JsonUtils.getInteger(data, "serviceType", 0), currentIndex);
					}
				});
				container.addView(view);
			} else {
				container.addView(views[position]);
			}
			return views[position];
		}
		
		/**
		 * Removes only the view; the cached page stays in views, and instantiateItem re-adds it.
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			if (views[position] != null) {
				container.removeView(views[position]);
			}
		}
	}
	
	/**
	 * Swaps from and to on the card and stamps a new send time. It publishes the card directly on
	 * the staff's chat topic, bypassing sendMessage, and then sends a hidden confirmation notice.
	 * The object changed is the same one held in `messages`.
	 */
	void sendDemandCardBack(Object msgJson) {
		String tmp = JsonUtils.getString(msgJson, "from", "");
		JsonUtils.setString(msgJson, "from", JsonUtils.getString(msgJson, "to", ""));
		JsonUtils.setString(msgJson, "to", tmp);
		JsonUtils.setLong(msgJson, "st", System.currentTimeMillis());
		ChatManager.instance.sendMessage("/qinmi/chat/" + sendTo + "/" + sendTo.substring(sendTo.length() - 2), 
				msgJson.toString());
		sendMessage(generateTextMessage("[用户已确认需求卡]"), false);
	}
	
	/**
	 * The "from" field of the message at this position; compared with the account uid to tell own
	 * messages apart.
	 */
	String getUid(int position) {
		return JsonUtils.getString(JsonUtils.getObject(messages, position), "from", "");
	}
	
	
	int getMessagType(int position) {
		return JsonUtils.getInteger(JsonUtils.getObject(messages, position), "type", 0);
	}
	
	int getServiceType(int position) {
		return JsonUtils.getInteger(JsonUtils.getObject(JsonUtils.getObject(messages, position), "data"),
				"serviceType", 0);
	}
	
	@Override
	public void connectionLost(Throwable throwable) {
		
	}

	/**
	 * Reads messageId from the delivered payload. It searches from the newest message backwards
	 * because recent sends sit at the end, then marks the first match delivered, refreshes the
	 * list and saves it. Getting the message from the token can throw MqttException, which is only
	 * logged.
	 */
	@Override
	public void deliveryComplete(IMqttDeliveryToken token)  {
		try {
			long messageId = JsonUtils.getLong(JsonUtils.Parse(token.getMessage().getPayload()), "messageId", 0);
			int len = JsonUtils.length(messages);
			for (int i = len - 1; i >= 0; i--) {
				Object msg = JsonUtils.getObject(messages, i);
				if (messageId == JsonUtils.getLong(msg, "messageId", 0)) {
					JsonUtils.setInteger(msg, "delivered", 1);
					messageAdapter.notifyDataSetChanged();
					ChatManager.instance.updateMessage(msg);
					break;
				}
			}
		} catch (MqttException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Re-reads the topic's list from ChatManager and acts on ChatManager.lastMessage instead of
	 * parsing the MQTT payload here.
	 */
	@Override
	public void messageArrived(String topic, MqttMessage message) throws Exception {
		messages = ChatManager.instance.getMessages(topic);
		handleMessage(ChatManager.instance.lastMessage);
	}
	
	/**
	 * Voice messages are downloaded to the URL's MD5 name and the list refreshes when the download
	 * ends. Other content types above 10000 refresh at once, and either case fades out an open
	 * service panel. Type 2 (with code 0) and type 5 carry a staff assignment: a new staffUid
	 * replaces sendTo after telling the old staff. A type 5 with no staffUid requests other staff.
	 */
	void handleMessage(Object msg) {
		int type = JsonUtils.getInteger(msg, "type", 0);
		if (type == MESSAGE_TYPE_VOICE) {
			String url = JsonUtils.getString(JsonUtils.getObject(msg, "data"), "url", "");
			MyApplication.instance.fileManager.downloadFile(url, 
					MyApplication.instance.fileManager.getAudioDir() + File.separator + MD5.getMD5(url), new Handler.Callback() {
				
				@Override
				public boolean handleMessage(Message msg) {
					refreshListView();
					return true;
				}
			});
			if (serviceLayout.getVisibility() == View.VISIBLE) {
				runHideViewAnim(serviceLayout, 300);
			}
		} else if (type > 10000) {//文字、图片、卡片等
			if (serviceLayout.getVisibility() == View.VISIBLE) {
				runHideViewAnim(serviceLayout, 300);
			}
			refreshListView();
		}
		if (type  == 2) {
			if (JsonUtils.getInteger(msg, "code", 0) == 0) {
				String staffUid = JsonUtils.getString(JsonUtils.getObject(msg, "data"), "staffUid", "");
				if (!TextUtils.isEmpty(staffUid)) {
					// The transfer notice is sent to the previous staff, because sendTo is
					// replaced only afterwards.
					if (!sendTo.equals(staffUid)) {
						sendMessage(generateTextMessage("[该安卓用户目前被转接，由 " + staffUid + " 服务]"), false);
					}
					sendTo = staffUid;
				}
			}
		} else if (type == 5) {//指定staff
			String staffUid = JsonUtils.getString(JsonUtils.getObject(msg, "data"), "staffUid", "");
			if (!TextUtils.isEmpty(staffUid)) {
				sendMessage(generateTextMessage("[该安卓用户目前被转接，由 " + staffUid + " 服务]"), false);
				sendTo = staffUid;
			} else {
				requestStaff(JsonUtils.getInteger(JsonUtils.getObject(msg, "data"), "serviceType", 0), true);
			}
		} 
	}
	
	/**
	 * Auto-scrolls only if the user is within three rows of the end. With 50 messages and last
	 * visible position 47, 47 + 3 ≥ 50 scrolls; at position 40 the view stays put.
	 */
	void refreshListView() {
		messageAdapter.notifyDataSetChanged();
		if (listView.getLastVisiblePosition() + 3 >= JsonUtils.length(messages)) {
			listView.setSelection(JsonUtils.length(messages) - 1);
		}
	}

	/**
	 * Handles the send button, the service panel and every message row. Anything other than a send
	 * with text only hides the keyboard.
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.send_btn && !TextUtils.isEmpty(inputEditText.getText())) {
			MobclickAgent.onEvent(this, "kEvtChat", "文字");
			sendMessage(generateTextMessage(inputEditText.getText().toString()));
		} else {
			
			hideSoftKeyboard();
		}
	}

	
	/**
	 * Adds a message from the customer-service uid to the local topic through ChatManager without
	 * publishing it, then re-reads the list. Null or empty text adds nothing.
	 */
	public void addFakeServerMessage(String msg) {
		if (TextUtils.isEmpty(msg)) {
			return;
		}
		Object json = JsonUtils.New(false);
		Object data = JsonUtils.New(false);

		JsonUtils.setString(data, "uid", UserAccount.account.customerServiceUid);
		JsonUtils.setString(data, "text", msg);

		JsonUtils.setObject(json, "data", data);

		JsonUtils.setInteger(json, "type", MESSAGE_TYPE_TEXT);
		JsonUtils.setString(json, "from", UserAccount.account.customerServiceUid);
		JsonUtils.setString(json, "to", UserAccount.account.uid);
		JsonUtils.setLong(json, "st", System.currentTimeMillis());
		ChatManager.instance.addNewMessage(chatTopic, json.toString());
		messages = ChatManager.instance.getMessages(chatTopic);
	}
	
	public void sendMessage(String msgJson) {
		sendMessage(msgJson, true);
	}
	
	/**
	 * Checks in order: a missing staff uid, no network, then a lost connection, which resets
	 * lastStartTime to 0 and calls start() again. With needRecord, the prompt reply is added first
	 * so it appears before the user's message. The message is then appended, shown, saved and the
	 * input is cleared. Without needRecord, the message is only published.
	 */
	public void sendMessage(String msgJson, boolean needRecord) {
		if (TextUtils.isEmpty(sendTo)) {
			CustomToast.showToast("您的账号异常，请联系管理员", false, false);
			return;
		} else if (!NetworkStateReceiver.networkAvailable) {
			CustomToast.showToast("未连接网络", false, false);
			return;
		} else if (ChatManager.instance.connectionLost) {
			CustomToast.showToast("与服务器失去连接，请稍候重试", false, false);
			ChatManager.instance.lastStartTime = 0;
			ChatManager.instance.start();
			return;
		}
		if (needRecord && serviceLayout.getVisibility() == View.VISIBLE) {
			runHideViewAnim(serviceLayout, 500);
			runHideViewAnim(inputBarLayout.findViewById(R.id.prompt_tv), 500);
			addFakeServerMessage(currentPrompt);//发送需求时添加一条服务器回复
		}
		String msg = msgJson;
		Object m = JsonUtils.Parse(msg);
		// The messageId goes into both the published payload and the stored copy, which is what
		// deliveryComplete matches on.
		JsonUtils.setLong(m, "messageId", ChatManager.instance.generateMessageId(chatTopic));
		msg = m.toString();
		String tp;

		Log.d("qinmi", "sendto:" + sendTo);
		// Topic for the staff: uid plus its last two characters. A sendTo shorter than two
		// characters makes substring throw.
		tp = "/qinmi/chat/" + sendTo + "/" + sendTo.substring(sendTo.length() - 2);
		if (needRecord) {
			JsonUtils.add(m, messages);
			messageAdapter.notifyDataSetChanged();
			listView.setSelection(JsonUtils.length(messages) - 1);
			ChatManager.instance.insertMessage(ChatManager.instance.getSessionName(chatTopic), m.toString());
		}
		ChatManager.instance.sendMessage(tp, msg);
		if (needRecord)
			inputEditText.setText("");
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}
	
	/**
	 * Every generated message is addressed "to" the customer-service uid and stamped with the
	 * current time in st. The data object repeats the sender uid next to the payload, and the MQTT
	 * topic is chosen separately from sendTo.
	 */
	String generateVoiceMessage(String url, int length) {

		Object json = JsonUtils.New(false);
		Object data = JsonUtils.New(false);

		JsonUtils.setString(data, "uid", UserAccount.account.uid);
		JsonUtils.setString(data, "url", url);
		JsonUtils.setInteger(data, "length", length);
		JsonUtils.setObject(json, "data", data);

		JsonUtils.setInteger(json, "type", MESSAGE_TYPE_VOICE);
		JsonUtils.setString(json, "from", UserAccount.account.uid);
		JsonUtils.setString(json, "to", UserAccount.account.customerServiceUid);
		JsonUtils.setLong(json, "st", System.currentTimeMillis());

		return json.toString();
	}

	String generateImageMessage(String url) {
		Object json = JsonUtils.New(false);
		Object data = JsonUtils.New(false);

		JsonUtils.setString(data, "uid", UserAccount.account.uid);
		JsonUtils.setString(data, "url", url);
		JsonUtils.setObject(json, "data", data);

		JsonUtils.setInteger(json, "type", MESSAGE_TYPE_IMAGE);
		JsonUtils.setString(json, "from", UserAccount.account.uid);
		JsonUtils.setString(json, "to", UserAccount.account.customerServiceUid);
		JsonUtils.setLong(json, "st", System.currentTimeMillis());

		return json.toString();
	}

	String generateTextMessage(String msg) {
		Object json = JsonUtils.New(false);
		Object data = JsonUtils.New(false);

		JsonUtils.setString(data, "uid", UserAccount.account.uid);
		JsonUtils.setString(data, "text", msg);

		JsonUtils.setObject(json, "data", data);

		JsonUtils.setInteger(json, "type", MESSAGE_TYPE_TEXT);
		JsonUtils.setString(json, "from", UserAccount.account.uid);
		JsonUtils.setString(json, "to", UserAccount.account.customerServiceUid);
		JsonUtils.setLong(json, "st", System.currentTimeMillis());
		return json.toString();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only successful results are handled. The demand-edit, gallery and payment branches read
		// the result intent and expect it to be present.
		if (resultCode == RESULT_OK) {
			if (requestCode == REQUEST_CODE_MODIFY_DEMAND) {
				int index = data.getIntExtra("index", 0);
				Object message = JsonUtils.getObject(messages, index);
				Object dataJson = JsonUtils.getObject(message, "data");
				JsonUtils.setObject(dataJson, "serviceContent", JsonUtils.Parse(data.getStringExtra("data")));
				JsonUtils.setObject(message, "data", dataJson);
				JsonUtils.setObject(messages, index, message);
				ChatManager.instance.updateMessage(message);
				messageAdapter.notifyDataSetChanged();
			} else if (requestCode == REQUEST_CODE_CHOOSE_CAMERA_IMAGE) {
				onChooseCameraImageSucceed(data);
			} else if (requestCode == REQUEST_CODE_CHOOSE_GALLERY_IMAGE) {
				onChooseGalleryImageSucceed(data);
			} else if (requestCode == REQUEST_CODE_PAY) {
				// Uses the row index returned by the payment screen to mark that card handled,
				// save it, and send staff a hidden notice with the payment type and order number.
				int index = data.getIntExtra("message_index", 0);
				Object message = JsonUtils.getObject(messages, index);
				JsonUtils.setInteger(message, "handled", 1);
				JsonUtils.setObject(messages, index, message);
				ChatManager.instance.updateMessage(message);
				messageAdapter.notifyDataSetChanged();
				sendMessage(generateTextMessage("[用户已支付，支付方式：" + data.getStringExtra("payType") + "，订单号：" + 
				data.getStringExtra("orderId") + "]"), false);
				
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * The camera has already written the photo to imageUri, so the result intent is not read.
	 */
	void onChooseCameraImageSucceed(Intent data) {
		uploadImageAndSendMessage();
	}

	void onChooseGalleryImageSucceed(Intent data) {
		imageUri = data.getData();
		uploadImageAndSendMessage();
	}

	/**
	 * Uploads the decoded bitmap under the field "image.jpg". Success sends an image message with
	 * the returned URL, and failure sends staff a hidden notice.
	 */
	void uploadImageAndSendMessage() {
		final LoadingDialog loadingDialog = LoadingDialog.createLoadingDialog(this);
		loadingDialog.show();
		HashMap<String, Object> postBody = new HashMap<String, Object>();
		postBody.put("image.jpg", decodeBitmap(imageUri, 2));
		postBody.put("module", "chat");
		postBody.put("desc", "chat image");
		postBody.put("uid", UserAccount.account.uid);
		MyApplication.instance.fileManager.upload(UserAccount.UPLOAD_SERVER + "/upload/picture", 
				postBody, new Handler.Callback() {

					@Override
					public boolean handleMessage(Message msg) {
						loadingDialog.dismiss();
						if (msg.what == 0) {
							MobclickAgent.onEvent(ChatActivity.this, "kEvtChat", "图片");
							String url = JsonUtils.getString(
									JsonUtils.getObject(msg.obj, "data"),
									"url", "");
							sendMessage(generateImageMessage(url));
						} else {
							CustomToast.showToast("发送失败，请稍候再试", false, false);
							sendMessage(generateTextMessage("[用户发送图片失败]"), false);
						}
						return true;
					}
				});
	}
	
	/**
	 * Decodes in two passes. The first reads only the size; the stream is then reopened because
	 * that pass consumed it. Images over 2,000,000 pixels use sampleSize: 2000×1500 = 3,000,000
	 * decodes at 1000×750 with size 2, while 1600×1200 = 1,920,000 decodes at full size. RGB_565
	 * stores 2 bytes per pixel instead of 4. Returns null when the URI cannot be opened or read.
	 */
	Bitmap decodeBitmap(Uri uri, int sampleSize) {
		try {
			InputStream input = getContentResolver().openInputStream(uri);
			
			BitmapFactory.Options op = new BitmapFactory.Options();
			op.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(input, null, op);
			if (op.outHeight * op.outWidth > 2000 * 1000) {
				op.inSampleSize = sampleSize;
			}
			input.close();
			
			op.inPreferredConfig = Bitmap.Config.RGB_565;
			op.inPurgeable = true;
			op.inInputShareable = true;
			op.inJustDecodeBounds = false;
			
			input = getContentResolver().openInputStream(uri);
			Bitmap bitmap = BitmapFactory.decodeStream(input, null, op);
			input.close();
			
			return bitmap;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Sends a pending register message as a hidden notice once, then clears it so it is not sent
	 * again.
	 */
	void notifyLicenseChanged() {
		if (!TextUtils.isEmpty(MyApplication.instance.registerMessage)) {
			sendMessage(generateTextMessage(MyApplication.instance.registerMessage), false);
			MyApplication.instance.registerMessage = "";
		}
	}
	

	/**
	 * Dispatches app-wide notifications by name. For example, "mqttConnected" sends the hourly
	 * notice and any pending register message, and "sessionTokenError" clears and saves the
	 * credentials before returning to login. "textMessage" sends its parameter as a hidden notice.
	 */
	@Override
	public void onReceive(Object sender, String name, Object param) {
		if ("deleteAllMessages".equals(name)) {
			// Replaces the list with a new empty array, so the adapter shows no rows.
			messages = JsonUtils.New(true);
			messageAdapter.notifyDataSetChanged();
		} else if ("mqttConnected".equals(name)) {
			notifyServer();
			notifyLicenseChanged();
		} else if ("modifyChatBg".equals(name)) {
			setupChatBackground();
		} else if ("modifyAvatar".equals(name)) {
			messageAdapter.notifyDataSetChanged();
		} else if ("anotherLogin".equals(name)) {
			UserAccount.account.logout(this, new ResponseListenerWrapper() {
				
				@Override
				public void onReceiveResponse(Object response) {
					CustomToast.showToast("失去连接，您的账号可能在另外一台设备登录", false, false);
					MyApplication.instance.finishAll();
					LoginActivity.launch(ChatActivity.this);
				}
			}, new ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
				}
			});
		} else if ("stopRecord".equals(name)) {
			// Posted to the list view so the recording stops and uploads on the main thread.
			// Unlike the touch path, no duration check is made here.
			listView.post(new Runnable() {
				
				@Override
				public void run() {
					findViewById(R.id.recording_anim_layout).setVisibility(View.GONE);
					stopRecord();
					int length = voiceManager.getVoiceLength("tmp.mp3");
					uploadVoiceAndSendMessage(length / 1000, "tmp.mp3");
				}
			});
		} else if ("editLicense".equals(name)) {
			notifyLicenseChanged();
		} else if ("sessionTokenError".equals(name)) {
			UserAccount.account.uid = "";
			UserAccount.account.authToken = "";
			UserAccount.account.customerServiceUid = "";
			UserAccount.account.save(this);
			CustomToast.showToast("身份过期，请重新登录", false, false);
			MyApplication.instance.finishAll();
			LoginActivity.launch(this);
		} else if ("textMessage".equals(name)) {
			sendMessage(generateTextMessage("" + param), false);
		}
	}
 }

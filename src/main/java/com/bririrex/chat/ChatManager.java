/*
 * Keeps one MQTT client per process for chat and stores what arrives on it. start connects with
 * the logged-in account's uid and token and subscribes to the account's own topic on success.
 * connectionLost retries when the network is up and more than 30 seconds have passed since the
 * last start. Each incoming message goes through addNewMessage, which drops repeats and most
 * system messages, may show a notification, stamps a messageId, appends it to its session's list
 * and writes it to the database. Session lists are cached in messageMap, loaded lazily by
 * getMessages and trimmed by reduceMemoryMessage; per-topic callbacks receive the same MQTT
 * events.
 */
package com.bririrex.chat;

import android.content.Context;
import android.content.Intent;

import com.bririrex.data.JsonUtils;
import com.bririrex.data.UserAccount;
import com.bririrex.data.extra.Log;
import com.bririrex.data.extra.NotificationCenter;

import java.io.EOFException;
import java.util.HashMap;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttPersistenceException;
import org.eclipse.paho.client.mqttv3.MqttSecurityException;

import utils.network.NetworkStateReceiver;

public class ChatManager implements MqttCallback{
	/**
	 * Set once by init; later init calls keep the first instance and its Context.
	 */
	public static ChatManager instance;
	
	public static void init(Context context){
		if (instance == null){
			instance = new ChatManager(context);
		}
	}
	
	/**
	 * The session id is used unchanged as the database session name.
	 */
	public String getSessionName(String sessionId){
		return sessionId;
	}

	static final String TOPIC_PREFIX = "/qinmi/chat/";
    Context context;
    /**
     * True while no connection is up or being attempted; start proceeds only when it is true, so a
     * second start during a pending connect returns early.
     */
    boolean connectionLost = true;
    /**
     * Epoch milliseconds of the last connect attempt; connectionLost uses it to keep retries more
     * than 30 seconds apart.
     */
    public long lastStartTime = 0;
	boolean isInBackground = true;
    boolean isChatDestroyed = true;
    /**
     * Id for the next notification; showNotification resets it to 0 once it passes 5, so ids run 0
     * through 5 and then start over.
     */
    int notificationCount = 0;
    public boolean hasNewMessage = false;
    public Object lastMessage;

	/**
	 * The st value of the last stored message; an incoming message with the same st is dropped as
	 * a repeat.
	 */
	long sendTime = 0;
	long lastSystemMessageTime = 0;//拒绝服务等系统消息的时间
	ChatDatabaseHelper databaseHelper;


    public ChatManager(Context context) {
        this.context = context;
		messageMap = new HashMap<>();
		// The cache map must exist before any getMessages call; messages are kept in session.db,
		// schema version 1.
		databaseHelper = new ChatDatabaseHelper(context, "session.db", 1);
		initMqtt();
    }


	MqttAndroidClient client;

	/**
	 * Any exception, including one from a client that start has not yet created, is caught here,
	 * so callers never see a failed subscribe.
	 */
	public void subcribe(String topic, int qos){
		try {
			client.subscribe(topic, qos);
		} catch (MqttSecurityException e) {
			e.printStackTrace();
		} catch (MqttException e) {
			e.printStackTrace();
		} catch (Exception e){

		}
	}

	public void unsubscribe(String topic){
		try {
			client.unsubscribe(topic);
		} catch (MqttException e) {
			e.printStackTrace();
		}
	}


	/**
	 * Returns at once unless the connection is marked lost and the user is logged in. The client
	 * is built once with the uid as client id and reused for later attempts; cleanSession false
	 * asks the broker to keep this client's subscriptions and queued messages between connections.
	 */
	public void start(){
		if (connectionLost == false || UserAccount.account.isLogin() == false){
			return;
		}
		// Cleared before connecting so a concurrent call does not start a second attempt; both
		// failure paths set it back to true.
		connectionLost = false;
		lastStartTime = System.currentTimeMillis();
		Log.d("mqtt", "start client id=" + UserAccount.account.uid);
		if (client == null) {
			client = new MqttAndroidClient(context, UserAccount.IM_SERVER, UserAccount.account.uid);
			client.setCallback(ChatManager.this);
		}
		MqttConnectOptions options = new MqttConnectOptions();
		options.setPassword(UserAccount.account.authToken.toCharArray());
		options.setKeepAliveInterval(60);
		options.setCleanSession(false);
		try {
			Log.d("mqtt", "mqtt connect");
			client.connect(options, null, new IMqttActionListener() {
				@Override
				public void onSuccess(IMqttToken iMqttToken) {
					Log.d("mqtt", "success clientid="+iMqttToken.getClient().getClientId());
					connectionLost = false;
					try {

						// The topic is the chat prefix, the uid and the uid's last two characters,
						// e.g. uid 12345 ends in 12345/45; the uid must have at least two
						// characters.
						String tp = "/qinmi/chat/" + UserAccount.account.uid + "/"
								+ UserAccount.account.uid.substring(UserAccount.account.uid.length() - 2);
						Log.d("mqtt", "sub topic="+tp);
						client.subscribe(tp, 2);
						// Listeners hear mqttConnected only after the subscribe call returned
						// without an exception.
						NotificationCenter.getInstance().postNotification(null, "mqttConnected", null);

					} catch (MqttSecurityException e) {
						Log.d("mqtt", e.getMessage());
						e.printStackTrace();
					} catch (MqttException e) {
						e.printStackTrace();
						Log.d("mqtt", e.getMessage());
					}
				}

				@Override
				public void onFailure(IMqttToken iMqttToken, Throwable throwable) {
					connectionLost = true;
					Log.d("mqtt", "failed=" + throwable.getMessage());
				}
			});
		} catch (MqttException e) {
			connectionLost = true;
			e.printStackTrace();
			Log.d("mqtt", "failed");
		}
	}

	/**
	 * Marks the connection lost first so a later start is allowed, and detaches this object from
	 * the old client; the client is dropped even if disconnect or close throws, so the next start
	 * builds a new one.
	 */
	public void stop(){
		try {
			connectionLost = true;
			client.setCallback(null);
			client.disconnect();
			client.close();


		} catch (MqttException e) {
			e.printStackTrace();
		} catch (Exception e){

		}
        client = null;

	}
	
	/**
	 * One extra callback per topic; adding another for the same topic replaces the earlier one.
	 */
	HashMap<String, MqttCallback> callbacks;

	void initMqtt(){
		callbacks = new HashMap<>();


	}

	public void addCallback(String topic, MqttCallback callback){
		callbacks.put(topic, callback);
	}

	public void removeCallback(MqttCallback callback){
		// Collection.remove drops only the first entry whose value equals the callback.
		callbacks.values().remove(callback);
	}

	@Override
	public void connectionLost(Throwable throwable) {
		Log.d("mqtt", lastStartTime+
                "connectionLost" + throwable);
		connectionLost = true;
		boolean e = throwable.getCause() instanceof EOFException;
		// reconnect at most once every 30 seconds
        if (NetworkStateReceiver.networkAvailable){
        	if (System.currentTimeMillis() - lastStartTime > 30000){
                lastStartTime = System.currentTimeMillis();
        		start();
        	}
        }	
		// Every registered callback is told of the loss, whatever its topic.
		for (String key : callbacks.keySet()) {
			callbacks.get(key).connectionLost(throwable);
		}
	}

	@Override
	public void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {
		for (String key : callbacks.keySet()) {
			callbacks.get(key).deliveryComplete(iMqttDeliveryToken);
		}
	}

	@Override
	public void messageArrived(String topic, MqttMessage mqttMessage) throws Exception {
		addNewMessage(topic, new String(mqttMessage.getPayload()));
		if (callbacks.get(topic) != null){
			callbacks.get(topic).messageArrived(topic, mqttMessage);
		}
	}
	
	public void addNewMessage(String sessionId, String content){
		Object messages = getMessages(sessionId);
		Object msg = JsonUtils.Parse(content);
        // Set before any filter, so even a dropped message becomes lastMessage.
        lastMessage = msg;
		Log.d("mqtt", "topic="+sessionId+":"+msg);
		// skip a message with the same send time as the previous one
		if (sendTime == JsonUtils.getLong(msg, "st", 0)){
			return;
		}
		// Types of 10000 and above pass straight through. Lower types are kept only if type is 2,
		// code is nonzero and an hour has passed since the last kept one; e.g. 30 minutes after it
		// is dropped.
		if (JsonUtils.getInteger(msg, "type", 0) < 10000){
			if (System.currentTimeMillis() - lastSystemMessageTime < 60 * 60 * 1000
					|| JsonUtils.getInteger(msg, "type", 0) != 2){
				return;
			}
			int code = JsonUtils.getInteger(msg, "code", 0);
			if (code == 0){
				return;
			}
			// Rewritten as type 10001 text, so getNotificationContent shows data.text for it.
			JsonUtils.setInteger(msg, "type", 10001);
			Object data = JsonUtils.getObject(msg, "data");
			lastSystemMessageTime = System.currentTimeMillis();
			// Codes other than 1 and 2 leave the text empty.
			String tips = "";
			if (code == 1){
				tips = "亲秘目前暂时不在线哦，您依然可以告诉我们您的需求，我们会在第一时间执行。温馨提示：亲秘正常在线时间为法定工作日8-20点\uD83D\uDE0A";
			} else if (code == 2){
				tips = "当前客服正忙，请稍等";
			}
			JsonUtils.setString(data, "text", tips);
			JsonUtils.setObject(msg, "data", data);
		}
		if (isInBackground){
			showNotification(msg);
		}
		// Computed before msg is appended, so it is one above the session's current last id, e.g.
		// 41 gives 42.
		JsonUtils.setLong(msg, "messageId", generateMessageId(sessionId));
		// Updated only for messages kept this far, so dropped ones do not change the repeat check.
		sendTime = JsonUtils.getLong(msg, "st", 0);
		JsonUtils.add(msg, messages);
		insertMessage(getSessionName(sessionId), msg);
		messageMap.put(sessionId, messages);
        hasNewMessage  = true;
	}


    /**
     * Type 10001 uses the message's own data.text; 10002, 10003 and 11005 get fixed texts; any
     * other type a generic line.
     */
    String getNotificationContent(Object msg){
        if (JsonUtils.getInteger(msg, "type", 0) == 10001){
            return JsonUtils.getString(JsonUtils.getObject(msg, "data"), "text", "");
        } else if (JsonUtils.getInteger(msg, "type", 0) == 10003){
            return "你收到了一张图片";
        } else if (JsonUtils.getInteger(msg, "type", 0) == 10002){
            return "你收到了一条语音";
        } else if (JsonUtils.getInteger(msg, "type", 0) == 11005){
            return "你收到了一张服务卡消息";
        } else {
            return "你收到了一条消息";
        }
    }

	void showNotification(Object msg){
        String content = getNotificationContent(msg);

        // While the chat is not destroyed, the notification names ChatActivity with
        // FLAG_ACTIVITY_NEW_TASK; otherwise the overload without an activity is used.
        if (isChatDestroyed){
            NotificationCenter.showNotification(context, notificationCount++, content);
        } else {
            NotificationCenter.showNotification(context, notificationCount++, content, ChatActivity.class, Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        if (notificationCount > 5){
            notificationCount = 0;
        }

    }


	public long generateMessageId(String sessionId){
		Object messages = getMessages(sessionId);
		return JsonUtils.getLong(JsonUtils.getObject(messages, JsonUtils.length(messages) - 1), "messageId", 0) + 1;
	}
	
	HashMap<String, Object> messageMap;
	/**
	 * Hits the database only when no list is cached for the session; later calls return the cached
	 * object, which addNewMessage appends to.
	 */
	public Object getMessages(String sessionId){
		if (messageMap.get(sessionId) == null){
			messageMap.put(sessionId, databaseHelper.getMessages(getSessionName(sessionId)));
		}
		return messageMap.get(sessionId);
	}

	/**
	 * Needs a cached list for the session, whose first element's messageId is passed with count to
	 * the database query; the fetched batch is returned.
	 */
	public Object loadMore(String sessionId, int count){
		Object messages = messageMap.get(sessionId);
		Object arr = databaseHelper.getMessages(getSessionName(sessionId), JsonUtils.getInteger(JsonUtils.getObject(messages, 0), "messageId", 0), count);
		JsonUtils.addAll(messages, arr);
		setMessages(sessionId, arr);
		return arr;
	}

	/**
	 * E.g. 120 stored messages and 50 in memory gives true.
	 */
	public boolean hasMore(String sessionId){
		return databaseHelper.getMessageTotalCount(getSessionName(sessionId)) > JsonUtils.length(messageMap.get(sessionId));
	}
	
	public void setMessages(String sessionId, Object messages){
		messageMap.put(sessionId, messages);
	}

	/**
	 * Updates only the database row; the cached list is not touched.
	 */
	public void updateMessage(Object msg){
		databaseHelper.updateMessage(msg);
	}

	
	/**
	 * The sessionId is used as the topic; QoS 2 is MQTT exactly-once delivery. Failures are only
	 * printed, and nothing is stored locally.
	 */
	public void sendMessage(String sessionId, String message){
		try {
			final MqttMessage msg = new MqttMessage(message.getBytes());
			msg.setQos(2);
			client.publish(sessionId, msg);
			Log.d("mqtt", sessionId + ":" + message);
			
		} catch (MqttPersistenceException e) {
			e.printStackTrace();
		} catch (MqttException e) {
			e.printStackTrace();
		}
		
	}

	public void insertMessage(String sessionId, Object msg){
		databaseHelper.insertMessage(sessionId, msg);
	}
	
	public void deleteAllMessages(){
		databaseHelper.deleteAllMessages();
		messageMap.clear();
		// Posted after both stores are cleared so listeners reload empty lists.
		NotificationCenter.getInstance().postNotification(null, "deleteAllMessages", null);
	}

	public void deleteAllMessages(String session){
		databaseHelper.deleteAllMessages(getSessionName(session));
		messageMap.remove(session);
		// Posts the same notification name as the full delete, without the session id.
		NotificationCenter.getInstance().postNotification(null, "deleteAllMessages", null);
	}

	// keep only the newest `limit` messages in memory
	public void reduceMemoryMessage(String session, int limit){
		Object messages = messageMap.get(session);
		Object arr = JsonUtils.New(true);
		// E.g. 30 cached and limit 20 copies indices 10 to 29 into a new list; when limit is at
		// least count the cached list stays as it is.
		int count = JsonUtils.length(messages);
		if (limit < count){
			for (int i = 0; i < limit; i++){
				JsonUtils.add(JsonUtils.getObject(messages, count - limit + i), arr);
			}
			messageMap.put(session, arr);
		}
	}

	/**
	 * Same topic layout that start subscribes to; the uid needs at least two characters.
	 */
	public static String generatTopic(String uid){
		return "/qinmi/chat/"+uid+"/"+uid.substring(uid.length() - 2);
	}

}

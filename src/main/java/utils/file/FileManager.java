/*
 * Gives the app three storage areas under the .app folder, for data, images and audio, each a
 * FileHelper, plus helpers that store strings and JPEG bitmaps, read strings back and unpack zip
 * archives. downloadFile and upload run HTTP requests on a shared pool of five threads and report
 * through a Handler built from the caller's Callback, with what 0 for success and 1 for failure.
 * Each running request is kept in the requests map under the string its method returns, which
 * cancelHttpRequest uses to abort it. The map is created on the first download or upload, so one
 * of them must run before any cancel.
 */
package utils.file;

import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.util.Log;

import com.umeng.onlineconfig.OnlineConfigAgent;
import com.bririrex.data.JsonUtils;
import com.bririrex.data.UserAccount;
import com.bririrex.qinmi.MyApplication;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class FileManager {

	static final String FILE_BASE_DIR = ".app";
	FileHelper dataFileHelper = new FileHelper(FILE_BASE_DIR, ".dat");
	FileHelper imageFileHelper = new FileHelper(FILE_BASE_DIR, ".img");
	FileHelper audioFileHelper = new FileHelper(FILE_BASE_DIR, ".aud");
	/**
	 * Shared by every download and upload; at most five transfers run at once and later ones
	 * queue.
	 */
	ScheduledExecutorService executorService = Executors.newScheduledThreadPool(5);
	/**
	 * Synchronized because pool threads add and remove entries while the caller may cancel from
	 * its own thread.
	 */
	Map<String, HttpRequestBase> requests;
	public void writeStringToFile(String fileName,String content){
		try {
			// Encodes as UTF-8 to match the decoding in readStringFromFile.
			dataFileHelper.writeTo(fileName, content.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	public String getDataDir(){
		return dataFileHelper.getDirPath();
	}
	
	public String getAudioDir(){
		return audioFileHelper.getDirPath();
	}
	public FileHelper getDataFileHelper(){
		return dataFileHelper;
	}
	public FileHelper getAudioFileHelper(){
		return audioFileHelper;
	}
	public FileHelper getImageFileHelper(){
		return imageFileHelper;
	}
	public String saveImage(String imageName,Bitmap image){
		File file = imageFileHelper.readAsFile(imageName);
		if(!file.exists()){
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				Log.d("qinmi", "io e"+e.getMessage());
			}
		}
		try {
			BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
			// compress returns false when the bitmap could not be encoded, and then null is
			// returned even though the file now exists.
			boolean ret = image.compress(CompressFormat.JPEG, 100, bos);
			bos.flush();
			bos.close();
			Log.d("qinmi", "io ret"+ret);
			if(ret){
				return file.getAbsolutePath();
			}
		} catch (IOException e) {
			e.printStackTrace();
			Log.d("qinmi", "io e2"+e.getMessage());
		}
		// Reached on a false compress result or an IOException, so callers must treat null as
		// failure.
		return null;
	}
	public String readStringFromFile(String fileName){
		try {
			// A missing file throws FileNotFoundException, caught below, so it yields null.
			InputStream inputStream = dataFileHelper.readAsInputStream(fileName);
			byte[] buff = new byte[2048];
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			while(true){
				int len = inputStream.read(buff);
				if(len == -1){
					break;
				}
				outputStream.write(buff,0,len);
			}
			inputStream.close();
			// Decodes only after the whole copy, so a multi-byte UTF-8 character split across two
			// 2048-byte reads stays intact.
			return new String(outputStream.toByteArray(),"UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	public static void unzipFile(File zipName, String unzipDir)
			throws ZipException, IOException {
		File dirpath = new File(unzipDir);
		// 判断 给定的目录是否存在，不存在则创建
		if (!dirpath.exists()) {
			dirpath.mkdirs();
		}
		ZipFile zipFile = new ZipFile(zipName);
		// Canonical form with a trailing separator, so a sibling folder such as out2 does not pass
		// the prefix check for out.
		String targetDirPath = dirpath.getCanonicalPath() + File.separator;
		Enumeration<?> entries = zipFile.entries();
		while (entries.hasMoreElements()) {
			ZipEntry entry = (ZipEntry) entries.nextElement();
			InputStream in = zipFile.getInputStream(entry);
			//以文件名创建对象
			String outPath = unzipDir + File.separator + entry.getName();
			// For example, with unzipDir /sd/out an entry named ../x.txt gives /sd/out/../x.txt,
			// whose canonical path /sd/x.txt fails the check below.
			File tempFile = new File(outPath);
			// skip entries whose path would leave the target directory
			if (!tempFile.getCanonicalPath().startsWith(targetDirPath)) {
				in.close();
				continue;
			}
			// Directory entries only create folders; their stream is closed unread.
			if (entry.isDirectory()) {
				tempFile.mkdirs();
				in.close();
				continue;
			}
			if (!tempFile.exists()) {
				//如果文件的目录不存在 则就创建
				File fileParentDir = tempFile.getParentFile();
				if (!fileParentDir.exists()) {
					fileParentDir.mkdirs();
				}
				tempFile.createNewFile();
			}
			//封装OutputStream对象
			OutputStream out = new FileOutputStream(tempFile);
			byte[] buffer = new byte[1024];
			while (true) {
				int realLength = in.read(buffer);
				if (realLength <= 0) {
					break;
				}
				out.write(buffer, 0, realLength);
			}
			in.close();
			out.close();
		}
		zipFile.close();
	}	
	
	/**
	 * Returns the request id at once; the body is written to toPath on a pool thread, and the
	 * Handler gets what 0 once a 200 response is saved, or what 1 on another status or an
	 * exception.
	 */
	public String downloadFile(String url,final String toPath,Callback callback){
		if(requests == null){
			requests = Collections.synchronizedMap(new HashMap<String, HttpRequestBase>());
		}
		final HttpGet request = new HttpGet(url);
		// The Handler binds to the calling thread's Looper, so the caller needs one, such as the
		// main thread, and the callback runs there.
		final Handler handler = new Handler(callback);
		Runnable runnable = new Runnable() {
			
			@Override
			public void run() {
				try {
					HttpClient httpClient = new DefaultHttpClient();
					request.setHeader("Content-Type", "application/x-www-form-urlencoded");
					request.setHeader("Authorization",UserAccount.account.authToken);
					request.setHeader("User-Agent","Android/"+MyApplication.appVersion+" Channel/"+MyApplication.channel);
					request.setHeader("Accept-Language","zh-CN");
					// Registered just before execute so cancelHttpRequest can abort it in flight;
					// the abort makes execute or the read throw, which is reported as what 1.
					requests.put(request.toString(), request);
					HttpResponse response = httpClient.execute(request);
					HttpEntity entity = response.getEntity();
					if(response.getStatusLine().getStatusCode()==200){
						InputStream inputStream = entity.getContent();
						BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(new File(toPath)));
						byte[] buff = new byte[2014];
						while(true){
							int len = inputStream.read(buff);
							if(len == -1){
								break;
							}
							outputStream.write(buff, 0, len);
						}
						outputStream.flush();
						outputStream.close();
						handler.sendEmptyMessage(0);
					}else{
						handler.sendEmptyMessage(1);   
					}
					httpClient.getConnectionManager().shutdown();
					requests.remove(request.toString());
				}catch (ClientProtocolException e) {
					Log.d("http", "client"+e.getMessage());
					handler.sendEmptyMessage(1);
					e.printStackTrace();
				} catch (IllegalStateException e) {
					Log.d("http", "ill"+e.getMessage());
					handler.sendEmptyMessage(1);
					e.printStackTrace();
				} catch (IOException e) {
					Log.d("http", "io"+e.getMessage());
					handler.sendEmptyMessage(1);
					e.printStackTrace();
				}
			}
		};
		executorService.execute(runnable);
		// The same string is the map key used in run, so it identifies this request for
		// cancelHttpRequest.
		return request.toString();
	}
	
	public void cancelHttpRequest(String requestId){
		// Does nothing for an id whose request finished normally, since those remove themselves.
		if(requests.get(requestId)!=null){
			requests.get(requestId).abort();
			requests.remove(requestId);
		}
	}
	
	/**
	 * Sends postBody as a browser-compatible multipart form on a pool thread; when a response
	 * arrives, the message carries what 0 for 200 or 1 otherwise, and obj holds JsonUtils.Parse of
	 * the body whatever the status.
	 */
	public String upload(String url,final HashMap<String, Object> postBody,Callback callback){
		if(requests == null){
			requests = Collections.synchronizedMap(new HashMap<String, HttpRequestBase>());
		}
		final HttpPost request = new HttpPost(url);
		final Handler handler = new Handler(callback);
		Runnable runnable = new Runnable() {
		
			@Override
			public void run() {
				try{
				HttpClient httpClient = new DefaultHttpClient();
				request.setHeader("Authorization",UserAccount.account.authToken);
				request.setHeader("User-Agent","Android/"+MyApplication.appVersion+" Channel/"+MyApplication.channel);
				request.setHeader("Accept-Language","zh-CN");
				MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
				
				Iterator<String> iterator = postBody.keySet().iterator();
				while(iterator.hasNext()){
					String key = iterator.next();
					Object value = postBody.get(key);
					// Bitmaps are recompressed under the size limit and sent as temp.jpg; byte
					// arrays use their key as file name, files keep their own name, and other
					// values go as their toString text.
					if(value instanceof Bitmap){
						Bitmap bmp = (Bitmap)value;
						byte[] data = getCompressedData(bmp);
						multipartEntity.addPart(key, new ByteArrayBody(data, "temp.jpg"));
					}else if(value instanceof File){
						multipartEntity.addPart(key, new FileBody((File) value));
					}else if(value instanceof byte[]){
						multipartEntity.addPart(key, new ByteArrayBody((byte[])value,key));
					}else{
						// A null value throws here and is reported through the catch below.
						multipartEntity.addPart(key, new StringBody(value.toString()));
					}
				}
				request.setEntity(multipartEntity);
				requests.put(request.toString(), request);
				HttpResponse response = httpClient.execute(request);
				Message m = Message.obtain();
				if(response.getStatusLine().getStatusCode()==200){
					m.what = 0;
				}else{
					m.what = 1;
				}
				m.obj = JsonUtils.Parse(EntityUtils.toString(response.getEntity()));
				handler.sendMessage(m);
				httpClient.getConnectionManager().shutdown();
				requests.remove(request.toString());
				}catch(Exception e){
					Log.d("qinmi", "e="+e.getMessage());
					// Any exception, from building parts, the network or parsing, sends what 1
					// with obj left null.
					handler.sendEmptyMessage(1);
				}
			}
		};
		executorService.execute(runnable);
		return request.toString();
	}
	/**
	 * Tries JPEG qualities 100, 95 and so on down to 40 and returns the first result under
	 * kConfigMaxImageSize thousand bytes; with a limit of 200, sizes of 260000 at 100 and 190000
	 * at 95 return the 95 version. If none fits, the quality-40 bytes are returned, and a missing
	 * or non-numeric parameter makes parseInt throw, which upload reports as what 1.
	 */
	byte[] getCompressedData(Bitmap bmp){
		int maxSize = Integer.parseInt(OnlineConfigAgent.getInstance().getConfigParams(MyApplication.instance,"kConfigMaxImageSize"));
		byte[] data = null;
		for(int i = 100;i>=40;i-=5){
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			bmp.compress(CompressFormat.JPEG, i, outputStream);
			data = outputStream.toByteArray();
			try {
				outputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if(data.length<maxSize*1000){
				break;
			}
		}
		return data;
	}
}

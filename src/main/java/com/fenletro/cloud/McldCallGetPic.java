/*
 * Fetches one device picture, keyed by mCtx.sn and mCtx.token, and hands it as a Bitmap to the
 * caller's handler in mCtx inside a mcld_ret_pic_get message. The constructor first looks in an
 * in-memory LruCache and then in a PNG file under a per-folder storage directory. On a miss, or
 * for the special token, it builds a request URI with getImageURI and queues a download on one of
 * two static pools, chosen by mCtx.flag. Flag 0 decodes the HTTP body as an image. Flag 1 unwraps
 * a JSON reply inside parentheses and converts its "frame" field through Mec. Downloads are
 * written as PNG, put in memory, and then posted back through a local Handler unless
 * mCtx.isCancelled is set.
 */
package com.fenletro.cloud;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.LruCache;

import com.fenletro.cloud.bean.mcld.mcld_ctx_pic_get;
import com.fenletro.cloud.bean.mcld.mcld_ret_pic_get;
import com.fenletro.media.Mec;
import com.fenletro.util.MLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(12)
public class McldCallGetPic {
	private String mFileName = null;
	/**
	 * The cache belongs to this instance and is created empty in the constructor, so the
	 * constructor's own lookup can only hit the PNG file; the files are what carry pictures
	 * between instances.
	 */
	private LruCache<String, Bitmap> mMemoryCache;
	/**
	 * Raised by one on each getImageURI call whose message conversion succeeds and sent as
	 * hfrom_handle, so the first request of an instance sends 1.
	 */
	private int mFromHandler = 0;
	private mcld_agent mAgent = null;
	private mcld_ctx_pic_get mCtx = null;
	private String mFolderName = null;
	private final String mStoragePath;
	private BitmapFactory.Options options;
	/**
	 * Nothing here sets this false, so every downloaded picture is also written to disk.
	 */
	private boolean saveOrNot = true;
	private mcld_ret_pic_get ret_pic_get;

	Mec mec = new Mec();
	/**
	 * Static, so every instance shares these pools; they are created lazily in getImgFromUri and
	 * discarded by clearThreadPool.
	 */
	private static ExecutorService mThreadPool = null;
	private static ExecutorService mThreadPoolFor264 = null;

	public McldCallGetPic(mcld_agent agent, mcld_ctx_pic_get ctx,
			String folderName) {
		mAgent = agent;
		mCtx = ctx;
		mFileName = ctx.token;
		mFolderName = folderName;
		ret_pic_get = new mcld_ret_pic_get();

		int maxMemory = (int) Runtime.getRuntime().maxMemory();
		// The limit is in bytes because sizeOf counts bytes; for example, a 268435456-byte heap
		// gives a 33554432-byte cache.
		int cacheSize = maxMemory / 8;
		mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// Charged size is the pixel memory, e.g. a 640x480 ARGB_8888 bitmap has 2560 row
				// bytes times 480 rows, which is 1228800 bytes.
				return bitmap.getRowBytes() * bitmap.getHeight();
			}
		};

		// Must come after mAgent and mFolderName are set, because getCachePath reads both.
		mStoragePath = getCachePath();

		Bitmap bitMap = null;
		// With a null token nothing is fetched and the caller's handler never gets a message; only
		// an error is logged.
		if (ctx.token != null) {
			// For this token the picture is stored under sn instead, is always downloaded without
			// a cache lookup, and is forced onto the JPEG path by setting flag to 0.
			if (ctx.token.contains("xxxxxxxxxx")) {
				mFileName = ctx.sn;
				mCtx.flag = 0;
				getImgFromUri();
			} else {
				// A hit is delivered at once from the constructor's thread, before the constructor
				// returns.
				bitMap = getImgFromCache(mFileName);
				if (bitMap != null) {
					Message retMessage = mCtx.handler.obtainMessage();
					ret_pic_get.img = bitMap;
					ret_pic_get.sn = mCtx.sn;
					ret_pic_get.token = mFileName;
					retMessage.obj = ret_pic_get;
					retMessage.sendToTarget();
				} else {
					getImgFromUri();
				}
			}
			options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			options.inSampleSize = 2;
			options.inJustDecodeBounds = false;
		} else
			MLog.e("McldCallGetPic: token null");
	}

	/**
	 * Only the path is built here; saveBitmap creates the folder with mkdir, which makes one level
	 * only.
	 */
	private String getCachePath() {
		// External storage when mounted, otherwise the app cache directory
		String path = null;
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			path = Environment.getExternalStorageDirectory().getPath();
			path = path + File.separator + mFolderName;
		} else {
			path = mAgent.mApp.getCacheDir().getPath();
			path = path + File.separator + mFolderName;
		}
		return path;

	}

	/**
	 * shutdownNow interrupts running downloads and drops queued ones, so their callers receive no
	 * message; the next getImgFromUri creates fresh pools.
	 */
	public static void clearThreadPool() {
		if (mThreadPool != null) {
			mThreadPool.shutdownNow();
			mThreadPool = null;
		}

		if (mThreadPoolFor264 != null) {
			mThreadPoolFor264.shutdownNow();
			mThreadPoolFor264 = null;
		}

	}

	/**
	 * Only entries directly inside the folder are deleted, and the memory cache is left as is, so
	 * getImgFromCache may still return pictures held in memory.
	 */
	public void clearPicCache() {

		File folderFile = new File(mStoragePath);
		MLog.e("mStoragePath=" + mStoragePath);
		if (folderFile.exists()) {
			if (folderFile.isDirectory()) {
				String[] children = folderFile.list();
				if (children != null) {
					for (int i = 0; i < children.length; i++) {
						File file = new File(folderFile, children[i]);
						file.delete();
					}
				}
			}
		}

	}

	private void getImgFromUri() {

		// A Handler built without a Looper binds to the calling thread's Looper, so this object
		// must be created on a thread that has one; the result is delivered on that thread.
		Handler handlerGetImageAck = new Handler() {
			public void handleMessage(Message msg) {

				if (!mCtx.isCancelled) {
					Message retMessage = mCtx.handler.obtainMessage();

					if (msg.obj != null)
						ret_pic_get.img = msg.obj;
					else
						ret_pic_get.img = getImgFromCache(mFileName);
					ret_pic_get.sn = mCtx.sn;
					ret_pic_get.token = mFileName;
					retMessage.obj = ret_pic_get;
					retMessage.sendToTarget();
				}
			}
		};

		// Double-checked creation: the lock stops two threads that both see null from creating two
		// pools.
		if (mThreadPool == null) {
			synchronized (ExecutorService.class) {
				if (mThreadPool == null) {
					mThreadPool = Executors.newFixedThreadPool(3);

				}
			}
		}
		if (mThreadPoolFor264 == null) {
			synchronized (ExecutorService.class) {
				if (mThreadPoolFor264 == null) {
					mThreadPoolFor264 = Executors.newFixedThreadPool(3);
				}
			}
		}
		// Any flag other than 0 or 1 queues no task, and the caller is never answered.
		if (mCtx.flag == 0) {
			mThreadPool.execute(new Runnable() {
				public void run() {
					Bitmap bitMap = getImageFromUri(getImageURI(
							mCtx.localDevIp, mCtx.sn,
							mCtx.token, mCtx.flag));
					MLog.e("runnable jpg run");
					if (bitMap != null) {
						if (saveOrNot) {
							saveBitmap(mFileName, bitMap);
						}
						mMemoryCache.put(mFileName, bitMap);
						MLog.i("save " + mFileName + " OK");
					}
					// Sent even when the download failed, so the ack handler can fall back to the
					// cache.
					Message msg = handlerGetImageAck.obtainMessage();
					msg.obj = bitMap;
					msg.sendToTarget();
				}
			});
		} else if (mCtx.flag == 1) {
			mThreadPoolFor264.execute(new Runnable() {
				public void run() {
					Bitmap bitMap = getH264FromUri(getImageURI(mCtx.localDevIp,
							mCtx.sn, mCtx.token, mCtx.flag));
					MLog.e("runnable 264 run");
					if (bitMap != null) {
						if (saveOrNot) {
							saveBitmap(mFileName, bitMap);
						}
						mMemoryCache.put(mFileName, bitMap);
						MLog.i("save " + mFileName + " OK");
					}

					Message msg = handlerGetImageAck.obtainMessage();
					msg.obj = bitMap;
					msg.sendToTarget();
				}

			});
		}
	}

	/**
	 * 储存Bitmap
	 * 
	 * @param picPath
	 * @param bitMap
	 */
	private void saveBitmap(String picPath, Bitmap bitMap) {

		File dir = new File(mStoragePath);
		if (!dir.exists()) {
			dir.mkdir();
		}

		// The file path is mStoragePath/<picPath>.PNG, and any old file is removed first; an
		// IOException is only printed, and the picture stays in the memory cache.
		File file = new File(dir + "/" + picPath + ".PNG");

		if (file.exists()) {
			file.delete();
		}

		try {
			file.createNewFile();
			FileOutputStream fos = new FileOutputStream(file);
			try {
				// PNG is lossless, so Android ignores the quality value of 100 for this format.
				bitMap.compress(Bitmap.CompressFormat.PNG, 100, fos);
				fos.flush();
			} finally {
				fos.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * 从SD卡取图片
	 * 
	 * @param photo_path
	 * @return
	 */
	private Bitmap getImgFromCache(String photo_path) {

		// A picture decoded from the file is not put into the memory cache; an empty file, a
		// missing file or a failed decode all give null.
		Bitmap bitMap = mMemoryCache.get(photo_path);
		if (bitMap == null) {
			File file = new File(mStoragePath + "/" + photo_path + ".PNG");
			if (file.exists() && file.length() > 0) {
				FileInputStream in = null;
				try {
					in = new FileInputStream(file);
					bitMap = BitmapFactory.decodeStream(in);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (in != null) {
						try {
							in.close(); // 关闭流
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}

		return bitMap;
	}

	/**
	 * 从URI请求获取图片
	 * 
	 * @param uri
	 * @return
	 */
	private Bitmap getH264FromUri(URI uri) {

		// No URI (see getImageURI) gives no picture.
		if (uri == null)
			return null;
		// A non-200 status, unreadable body, missing "data" object or bad JSON all end with a null
		// bitmap, since every exception is caught below.
		MLog.e("getImage_Request--->" + uri.toString());
		HttpGet httpget = new HttpGet(uri);
		Bitmap bitMap = null;
		int port = uri.getPort();
		String scheme = uri.getScheme();
		try {
			HttpResponse response = MyHttpClient.getHttpClient(scheme, port,
					0).execute(httpget);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

				StringBuilder builder = new StringBuilder();
				BufferedReader threadBr = null;
				try {
					threadBr = new BufferedReader(new InputStreamReader(
							response.getEntity().getContent()));

					String line = threadBr.readLine();
					while (line != null) {
						builder.append(line);
						line = threadBr.readLine();
					}

				} catch (IllegalStateException e) {
					MLog.e("IllegalStateException");
					e.printStackTrace();
				} catch (IOException e) {
					MLog.e("IOException");
					e.printStackTrace();
				} finally {
					try {
						threadBr.close();
					} catch (IOException e) {
						MLog.e("IOException");
						e.printStackTrace();
					}
				}
				String stringAck = builder.toString();
				if (stringAck.length() > 300)
					MLog.e("getImageRespose<---",
							stringAck.substring(0, 300));
				else
					MLog.e("getImageRespose<---", stringAck);
				// Unwraps a padded reply, e.g. "f({})": begin 1, end 4, 4 > 3, chars 2 and 3 are
				// braces, so "{}" is parsed; fewer than two characters between the parentheses are
				// rejected.
				int begin = stringAck.indexOf('(');
				int end = stringAck.lastIndexOf(')');
				if (end > begin + 2) {
					if (stringAck.charAt(begin + 1) == '{'
							&& stringAck.charAt(end - 1) == '}') {
						String jsonStringAck = stringAck.substring(
								begin + 1, end);
						JSONObject jsonObject = new JSONObject(
								jsonStringAck);
						JSONObject jObjectData = jsonObject
								.optJSONObject("data");

						String frame = jObjectData.optString("frame");
						if (frame == null
								|| frame.length() == 0) {
							MLog.e("get H264FormUri fail");
						} else {
							byte[] data = new byte[409600];
							mec.h264ToJpg(frame, data);

							if (options != null)
								bitMap = BitmapFactory.decodeByteArray(data,
										0, data.length);
						}

					}

				}

			}
		} catch (Exception e) {
			MLog.e("get image failed");
			e.printStackTrace();
		}
		return bitMap;

	}

	/**
	 * 从URI请求获取图片
	 * 
	 * @param uri
	 * @return
	 */
	private Bitmap getImageFromUri(URI uri) {

		if (uri == null)
			return null;
		HttpGet httpget = new HttpGet(uri);

		Bitmap bitMap = null;

		int port = uri.getPort();
		String scheme = uri.getScheme();

		try {
			// getPort is -1 when the URI has no explicit port, and scheme is "http" or "https" as
			// chosen in getImageURI.
			HttpResponse response = MyHttpClient.getHttpClient(scheme, port,
					0).execute(httpget);
			// Any status other than 200, or a body BitmapFactory cannot decode, leaves the result
			// null.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

				InputStream input = response.getEntity().getContent();
				bitMap = BitmapFactory.decodeStream(input);
				input.close();
			}
		} catch (Exception e) {
			MLog.e("get image failed");
			e.printStackTrace();
		}
		return bitMap;

	}

	/**
	 * 根据token及sn生成获取图片的URI
	 * 
	 * @param localDevServer
	 * @param sn
	 * @param token
	 * @param flag
	 * @return
	 */
	private URI getImageURI(String localDevServer, String sn, String token,
			int flag) {
		URI uri = null;

		String host = null;
		String userDirectory = "ccm";
		// Both message conversions below target this protocol version.
		int iDstVersion = mAgent.mMcldCallSendMsg.mSpv;

		// Host priority is a non-empty localDevServer, then mSrv when the agent is local and mSrv
		// is non-empty, and then the stored "server" preference.
		if (localDevServer == null || localDevServer.length() == 0
				|| localDevServer.equals("")) {
			if (mAgent.mIsLocalDev && mAgent.mSrv != null
					&& !mAgent.mSrv.equals("")) {
				host = mAgent.mSrv;
			} else {
				host = (String) SharedPrefsUtils.getParam(mAgent.mApp, "server");
			}

		} else {
			host = localDevServer;
		}

		// Without any address there is nothing to ask.
		if (host == null)
			return uri;

		// For sn A1, token t and flag 1, the message below reads
		// {sess:{nid:'…',sn:'A1'},token:'t',flag:'1'}, with unquoted keys and the flag as a quoted
		// string.
		MLog.e("GetImageSn--Host", sn + "--" + host);
		// 这个是没有转换的json 内容
		String iMsgJson = "{" + "sess:{nid:'" + mAgent.getNidBaseSid()
				+ "',sn:'" + sn + "'}" + ",token:'" + token + "',flag:'" + flag
				+ "'}";
		// 这个是转换为目标版本的type type
		String iDstMsgType = mAgent.mMEncrypt.msg_convert_type("ccm_pic_get",
				iDstVersion);
		// 这个是转换为目标版本的json 内容
		String iDstMsgJson = mAgent.mMEncrypt.msg_convert_json("ccm_pic_get",
				iMsgJson, iDstVersion);

		if (iDstMsgType != null && iDstMsgJson != null
				&& iDstMsgType.length() != 0 && iDstMsgJson.length() != 0) {
			mFromHandler = mFromHandler + 1;
			List<NameValuePair> qparams = new ArrayList<NameValuePair>();
			qparams.add(new BasicNameValuePair("hfrom_handle", mFromHandler
					+ ""));

			try {
				// A JSON parse failure is only printed, and the URI is still built from whatever
				// qparams holds.
				mAgent.mMcldCallSendMsg.jsonToUrl(qparams, new JSONObject(
						iDstMsgJson), "");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				if (host.startsWith("https://")) {
					String hostCut = host.substring(8, host.length());
					uri = URIUtils.createURI("https", hostCut, -1, "/"
							+ userDirectory + "/" + iDstMsgType + ".js",
							URLEncodedUtils.format(qparams, "UTF-8"), null);
				} else if (host.startsWith("http://")) {
					String hostCut = host.substring(7, host.length());
					uri = URIUtils.createURI("http", hostCut, -1, "/"
							+ userDirectory + "/" + iDstMsgType + ".js",
							URLEncodedUtils.format(qparams, "UTF-8"), null);
				} else {
					uri = URIUtils.createURI("http", host, -1, "/"
							+ userDirectory + "/" + iDstMsgType + ".js",
							URLEncodedUtils.format(qparams, "UTF-8"), null);
				}
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}

		} else {
			MLog.e("msg_convert_json fail");
		}

		// Null when there is no host or the message conversion or URI building fails.
		return uri;
	}
}

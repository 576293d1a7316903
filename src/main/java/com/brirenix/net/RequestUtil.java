/*
 * Wraps the app's server API. Each public method builds a URL under SERVER_URL, sends it through
 * requestGet or requestPost, and hands the response text to a bean parser or to parseRecode or
 * parseBoolean. For every call, requestGet and requestPost start a worker thread that runs the
 * HTTP exchange on a fresh client and stores the body in requestResultMap under a random UUID.
 * Meanwhile the calling thread polls that map every 100 ms until a value appears or the timeout
 * runs out. A null result means the wait ran out, an empty string means the worker gave up, and
 * the caller stays blocked for up to the whole timeout.
 */
package com.brirenix.net;

import com.brirenix.MyApplication;
import com.brirenix.analytics.T0Event;
import com.brirenix.analytics.UmengEvent;
import com.brirenix.bean.ActiveGroup;
import com.brirenix.bean.AddRelItem;
import com.brirenix.bean.AddRelationResult;
import com.brirenix.bean.Baby;
import com.brirenix.bean.BabyDetail;
import com.brirenix.bean.BabyGrowth;
import com.brirenix.bean.BabyInfo;
import com.brirenix.bean.BabyResult;
import com.brirenix.bean.CheckResult;
import com.brirenix.bean.ChoiceResult;
import com.brirenix.bean.DiaryInfo;
import com.brirenix.bean.DiaryResult;
import com.brirenix.bean.DynamicDetailResult;
import com.brirenix.bean.DynamicResult;
import com.brirenix.bean.InvateCode;
import com.brirenix.bean.JoinBaby;
import com.brirenix.bean.MessageInfo;
import com.brirenix.bean.PackageInf;
import com.brirenix.bean.Photo;
import com.brirenix.bean.RecentPhoto;
import com.brirenix.bean.ReminderM;
import com.brirenix.bean.ReminderMResult;
import com.brirenix.bean.RequestResult;
import com.brirenix.bean.ServerConfig;
import com.brirenix.bean.UpLoadInfo;
import com.brirenix.bean.UploadToken;
import com.brirenix.comment.CommentResult;
import com.brirenix.comment.LikeAndComment;
import com.brirenix.common.RescodeType;
import com.brirenix.db.SharedPrefer;
import com.brirenix.log.HeHeDebug;
import com.brirenix.log.LogUtil;
import com.brirenix.musicstory.bean.MusicLetterResult;
import com.brirenix.musicstory.bean.MusicStoryUploadResult;
import com.brirenix.update.VersionUtil;
import com.brirenix.util.StringUtil;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestUtil {

	/**
	 * Base of every endpoint URL built below. It is public and not final, so other code can point
	 * all later requests at another host.
	 */
	public static String SERVER_URL = "https://api.babyalbum.example";

	/**
	 * Connect timeout for each HttpClient that getHttpClient builds: 6 * 1000 = 6000 ms.
	 */
	private static final int REQUEST_TIMEOUT = 6 * 1000;  
	/**
	 * Socket read timeout for each client, and also the default polling window of requestGet: 8000
	 * / 100 gives 80 checks.
	 */
	private static final int SO_TIMEOUT = 8 * 1000;
    
    private static final String TAG = "RequestUtil";
    
	/**
	 * Header names the worker threads set. The uid and token values come from the map built by
	 * getHttpHeader, and the two version headers are added only when a header map is passed.
	 */
	public static final String AUTH_UID_HEADER = "auth-uid";
	public static final String AUTH_TOKEN_HEADER = "auth-token";
    public static final String VERSION_CODE_HEADER = "vc";
    public static final String VERSION_NAME_HEADER = "vn";
    
    /**
     * Package version info, loaded lazily by the first worker thread that sends headers and then
     * reused. It stays null if VersionUtil returns null, and in that case each headed request
     * tries to load it again.
     */
    public static PackageInf packageInf = null;
    
    /**
     * Hand-off between worker threads and waiting callers: a worker stores its body or an empty
     * string under its UUID, and the caller removes it. The map is synchronized because the two
     * sides run on different threads, and lookups are only ever by key.
     */
    private Map<String, String> requestResultMap = Collections.synchronizedMap(new LinkedHashMap<String, String>());

    /**
     * Default form, with retries enabled and the 8-second polling window.
     */
    private String requestGet(String httpUrl, Map<String, String> headers) {
    	return requestGet(httpUrl, headers, true);
    }

    /**
     * Lets callers turn retries off and keep the 8-second window. With isRetry false the worker
     * calls execute only once.
     */
    private String requestGet(String httpUrl, Map<String, String> headers, boolean isRetry) {
    	return requestGet(httpUrl, headers, SO_TIMEOUT, isRetry);
    }
    
    /**
     * Returns the response body, an empty string when the worker failed, or null when nothing
     * appeared within timeout/100 polls of 100 ms each. For example, a timeout of 8000 gives 80
     * polls, about 8 s, while a timeout below 100 gives no polls and an immediate null.
     */
    private String requestGet(String httpUrl, Map<String, String> headers, int timeout, boolean isRetry) {
    	HeHeDebug.i(TAG, "request : " + httpUrl);
       	
    	// A fresh random key per call keeps concurrent requests from reading each other's result
    	// in the shared map.
    	String uuid = UUID.randomUUID().toString();
    	    
    	RequestThread requestThread = new RequestThread(uuid, httpUrl, headers, isRetry);
    	requestThread.start();
    	String requestResult = null;
    	int count = 0;
    	int maxCount = timeout/100;
    	// 每100毫秒检查一次请求线程是否已写入结果，超时后中止请求
    	while(count < maxCount) {
    		count++;
    		// An interrupt during sleep is swallowed and costs only that poll. The loop keeps
    		// counting, so interrupting the caller does not end the wait early.
    		try {
				Thread.sleep(100);
				// remove rather than get, so the entry leaves the shared map as soon as the caller
				// takes it.
				requestResult = requestResultMap.remove(uuid);
				if(requestResult != null) {
					// Once a result has arrived, this aborts the worker's request and shuts its
					// client down if they are still set. If run's finally block has already
					// cleared them, nothing happens.
					requestThread.stopRequest();
					break;
				}
			} catch (InterruptedException e) { }
    	}
    	
    	// The wait ran out, so the in-flight request is aborted to release its connection. The
    	// caller then gets null, which is what the parsers receive as input.
    	if(requestResult == null) {
			requestThread.stopRequest();
		}

    	return requestResult;
	}
    
    /**
     * Worker for requestGet: it carries out one exchange for a URL whose parameters all sit in the
     * query string, and it reports the outcome only through requestResultMap under its uuid. The
     * fields client and request are set in run and cleared in its finally block, and stopRequest
     * uses them from the waiting thread to cut the exchange short.
     */
    class RequestThread extends Thread {
    	
    	/**
    	 * When true the worker calls execute up to three times; when false, only once.
    	 */
    	private boolean isRetry = true;
    	private String uuid;
    	private String httpUrl;
    	private Map<String, String> headers;
    	private HttpClient client = null;
    	private HttpPost request = null;
    	
    	public RequestThread(String uuid, String httpUrl, Map<String, String> headers, boolean isRetry) {
    		this.uuid = uuid;
    		this.httpUrl = httpUrl;
    		this.headers = headers;
    		this.isRetry = isRetry;
    	}
    	
    	/**
    	 * Called from the polling thread, not from run. It aborts the pending request and shuts
    	 * down the connection manager so that a blocked execute returns. It does nothing once
    	 * request is null, the client is still shut even if abort throws, and every exception is
    	 * ignored.
    	 */
    	public void stopRequest() {
    		try {
    			if(request != null) {
        			try {
        				request.abort();
        				request = null;
        			} catch (Exception e) {
        			} finally {
        				if(client != null) {
        					client.getConnectionManager().shutdown();
        					client = null;
        				}
        			}
        		}
    		} catch (Exception e) { }
    	}
    	
		@Override
		public void run() {
			// Thread.run with no Runnable does nothing, so this call has no effect on the
			// exchange.
			super.run();
			try {
				// 连接类型为 0 或 1 时不发起请求，直接返回空结果
				switch(NetworkUtil.getConnectType()) {
				case 0:
				case 1:
					requestResultMap.put(uuid, "");
		    		return; 
				}
				
				// Each request gets a new client, so shutting down its connection manager in
				// stopRequest or in finally affects only this exchange.
				client = getHttpClient();
				
				try {
					// Building the request parses httpUrl. A URL that cannot be parsed is reported
					// as an empty result and no network call is made.
					request = new HttpPost(httpUrl);
				} catch (Exception e) {
					requestResultMap.put(uuid, "");
					return;
				}
				
				// Headers are attached only when a map is given. getServerConfig passes null, so
				// that call goes out with no auth or version headers; a key missing from the map
				// gives a null header value.
				if(headers != null) {
					request.setHeader(AUTH_UID_HEADER, headers.get(AUTH_UID_HEADER));
			        request.setHeader(AUTH_TOKEN_HEADER, headers.get(AUTH_TOKEN_HEADER));
			            
			        if(packageInf == null) {
			        	// Loaded once and kept in the static field for later requests.
			        	packageInf = VersionUtil.getPackageInfo(MyApplication.getInstance());
			        }
			        if(packageInf != null) {
			        	// Version values carry an a_ prefix; for example, versionCode 42 is sent
			        	// as a_42.
			        	request.setHeader(VERSION_CODE_HEADER, "a_" + packageInf.versionCode);
			        	request.setHeader(VERSION_NAME_HEADER, "a_" + packageInf.version);
			        }
				}
				
				HttpResponse response = null;
				// With retries on, execute is tried up to three times and the first success leaves
				// the loop. A failure on the third attempt (i == 2) stores an empty result and
				// ends the worker.
				int retryCount = isRetry ? 3 : 1;
				for(int i=0; i<retryCount; i++) {
					try {
						response = client.execute(request);
					} catch (Exception e) {
						if(i == 2) {
							requestResultMap.put(uuid, "");
							return;
						}
						continue;
					}
					
					break;
				}
				
				// Only status 200 yields a body. Any other status is logged and reported as an
				// empty result.
				int stateCode = response.getStatusLine().getStatusCode();
		        if (stateCode == 200) {
		            String result = null;
		            try {
		        		// A body whose declared length exceeds 1024*1024 = 1048576 bytes is
		        		// refused and reported as empty. HttpEntity reports -1 when the length is
		        		// unknown, so such bodies pass this check.
		        		if(response.getEntity().getContentLength() > 1024*1024) {
		        			requestResultMap.put(uuid, "");
		        			LogUtil.log("http请求", "返回超过1M，不予处理");
		        			return;
		        		}
		        		result = EntityUtils.toString(response.getEntity(),"UTF_8");
					} catch (Exception e) {
						requestResultMap.put(uuid, "");
						return;
					}
		        	// The body is stored only after it has been read in full, so the caller never
		        	// sees a partial string.
		        	requestResultMap.put(uuid, result);
		        	return;
		        } else {
		        	HeHeDebug.i(TAG, "request error, stateCode is " + stateCode);
		        	requestResultMap.put(uuid, "");
		        }
		        
			} catch (Exception e) {
				// Any other exception, for example from getHttpClient or the status line, becomes
				// an empty result. This keeps a failed exchange ("") apart from a timeout (null)
				// on the caller's side.
				requestResultMap.put(uuid, "");
				HeHeDebug.i(TAG, "request error : " + e.toString());
			} finally {
				// Clearing request first turns any later stopRequest into a no-op. The client's
				// connection manager is then shut down, and errors during shutdown are ignored.
				request = null;
				try {
					if(client != null) {
						client.getConnectionManager().shutdown();
						client = null;
					}
				} catch (Exception e) {
				}
			}
		}

    }

    /**
     * Uses the same polling scheme as requestGet, except that the worker also sends nameValueList
     * as a form body. Callers choose the timeout: createMusicStory passes 14000 ms, giving 140
     * polls, yet each socket read still uses the 8-second timeout from getHttpClient.
     */
    private String requestPost(String httpUrl, Map<String, String> headers, List<NameValuePair> nameValueList, int timeout, boolean isRetry) {
    	HeHeDebug.i(TAG, "request : " + httpUrl);
       	
    	String uuid = UUID.randomUUID().toString();
    	    
    	PostThread requestThread = new PostThread(uuid, httpUrl, headers, nameValueList, isRetry);
    	requestThread.start();
    	String requestResult = null;
    	int count = 0;
    	int maxCount = timeout/100;
    	// 每100毫秒检查一次请求线程是否已写入结果，超时后中止请求
    	while(count < maxCount) {
    		count++;
    		try {
				Thread.sleep(100);
				// As in requestGet, the entry is removed so that it leaves the shared map.
				requestResult = requestResultMap.remove(uuid);
				if(requestResult != null) {
					requestThread.stopRequest();
					break;
				}
			} catch (InterruptedException e) { }
    	}
    	
    	// No result arrived within the window, so the worker's request is aborted and null is
    	// returned.
    	if(requestResult == null) {
			requestThread.stopRequest();
		}

    	return requestResult;
	}
    
    /**
     * Worker for requestPost. It matches RequestThread except that run attaches the name/value
     * pairs as a URL-encoded form entity before executing.
     */
    class PostThread extends Thread {
    	
    	private boolean isRetry = true;
    	private String uuid;
    	private String httpUrl;
    	private Map<String, String> headers;
    	/**
    	 * Form fields for the request body. When this is null no entity is set, and only the query
    	 * string reaches the server.
    	 */
    	private List<NameValuePair> nameValueList;
    	private HttpClient client = null;
    	private HttpPost request = null;
    	
    	public PostThread(String uuid, String httpUrl, Map<String, String> headers, List<NameValuePair> nameValueList, boolean isRetry) {
    		this.uuid = uuid;
    		this.httpUrl = httpUrl;
    		this.headers = headers;
    		this.isRetry = isRetry;
    		this.nameValueList = nameValueList;
    	}
    	
    	/**
    	 * Does the same abort and shutdown as RequestThread.stopRequest and is called from the
    	 * polling thread.
    	 */
    	public void stopRequest() {
    		try {
    			if(request != null) {
        			try {
        				request.abort();
        				request = null;
        			} catch (Exception e) {
        			} finally {
        				if(client != null) {
        					client.getConnectionManager().shutdown();
        					client = null;
        				}
        			}
        		}
    		} catch (Exception e) { }
    	}
    	
		@Override
		public void run() {
			super.run();
			try {
				// 连接类型为 0 或 1 时不发起请求，直接返回空结果
				switch(NetworkUtil.getConnectType()) {
				case 0:
				case 1:
					requestResultMap.put(uuid, "");
		    		return; 
				}
				
				// A fresh client per exchange, as in RequestThread.
				client = getHttpClient();
				
				try {
					request = new HttpPost(httpUrl);
				} catch (Exception e) {
					requestResultMap.put(uuid, "");
					return;
				}
				
				// Auth and version headers are added only when a map is given, with the same a_
				// prefix on the version values.
				if(headers != null) {
					request.setHeader(AUTH_UID_HEADER, headers.get(AUTH_UID_HEADER));
			        request.setHeader(AUTH_TOKEN_HEADER, headers.get(AUTH_TOKEN_HEADER));
			            
			        if(packageInf == null) {
			        	packageInf = VersionUtil.getPackageInfo(MyApplication.getInstance());
			        }
			        if(packageInf != null) {
			        	request.setHeader(VERSION_CODE_HEADER, "a_" + packageInf.versionCode);
			        	request.setHeader(VERSION_NAME_HEADER, "a_" + packageInf.version);
			        }
				}
				
				// The form is encoded as UTF-8, so a field storyData with value "a b" is sent as
				// storyData=a+b. The entity is set once before the retry loop, so every attempt
				// resends the same body.
				if(nameValueList != null) {
					request.setEntity(new UrlEncodedFormEntity(nameValueList,
    	                    "UTF-8"));
				}
				
				HttpResponse response = null;
				// Up to three execute attempts when retrying, one otherwise; a failure on the
				// third attempt stores an empty result.
				int retryCount = isRetry ? 3 : 1;
				for(int i=0; i<retryCount; i++) {
					try {
						response = client.execute(request);
					} catch (Exception e) {
						if(i == 2) {
							requestResultMap.put(uuid, "");
							return;
						}
						continue;
					}
					
					break;
				}
				
				// Status 200 leads to reading the body; any other status is logged and stored as
				// an empty string.
				int stateCode = response.getStatusLine().getStatusCode();
		        if (stateCode == 200) {
		            String result = null;
		            try {
		        		// The same 1048576-byte cap on the declared body length as in
		        		// RequestThread.
		        		if(response.getEntity().getContentLength() > 1024*1024) {
		        			requestResultMap.put(uuid, "");
		        			LogUtil.log("http请求", "返回超过1M，不予处理");
		        			return;
		        		}
		        		result = EntityUtils.toString(response.getEntity(),"UTF_8");
					} catch (Exception e) {
						requestResultMap.put(uuid, "");
						return;
					}
		        	requestResultMap.put(uuid, result);
		        	return;
		        } else {
		        	HeHeDebug.i(TAG, "request error, stateCode is " + stateCode);
		        	requestResultMap.put(uuid, "");
		        }
		        
			} catch (Exception e) {
				// Unexpected exceptions also end as an empty result, so the caller does not have
				// to wait for the timeout.
				requestResultMap.put(uuid, "");
				HeHeDebug.i(TAG, "request error : " + e.toString());
			} finally {
				// Resources are released in the same order as in RequestThread: request is cleared
				// first, then the client is shut down.
				request = null;
				try {
					if(client != null) {
						client.getConnectionManager().shutdown();
						client = null;
					}
				} catch (Exception e) {
				}
			}
		}

    }
    
	/**
	 * Builds a new DefaultHttpClient on every call, with a 6000 ms connect timeout and an 8000 ms
	 * socket timeout. The worker threads own the returned client and shut it down when they
	 * finish.
	 */
	public HttpClient getHttpClient() {
		BasicHttpParams params = new BasicHttpParams();
		int timeoutConnection = REQUEST_TIMEOUT;
		// 连接超时时长
		HttpConnectionParams.setConnectionTimeout(params, timeoutConnection);
		// Socket操作超时时长
		int timeoutSocket = SO_TIMEOUT;
		HttpConnectionParams.setSoTimeout(params, timeoutSocket);
		HttpClient httpClient = new DefaultHttpClient(params);
		return httpClient;
	}
    
    /**
     * Percent-encodes a query value as UTF-8 form data; for example, "a b&c" becomes "a+b%26c". If
     * encoding throws, the raw value is returned unchanged.
     */
    public static String getEncodedParam(String param) {
    	try {
        	return URLEncoder.encode(param, "utf-8");
        } catch (Exception e) { }
    	return param;
    }

	/**
	 * Builds a new auth header map from stored preferences on every call, so the next request
	 * picks up a changed login. When nothing is stored, the uid is "0" and the token is empty.
	 */
	public Map<String, String> getHttpHeader() {
		String uid = "" + SharedPrefer.getInt("uid", 0);
		String token = SharedPrefer.getString("token", "");
		Map<String, String> headers = new HashMap<String, String>();
		HeHeDebug.e("uid", "uid : " + uid);
		headers.put(AUTH_UID_HEADER, uid);
		headers.put(AUTH_TOKEN_HEADER, token);
		return headers;
	}
	
	/**
	 * Sent with null headers, so no auth or version headers go out. ts carries the current
	 * millisecond time, which makes each request URL differ, and on failure or timeout
	 * ServerConfig.parseString receives "" or null.
	 */
	public ServerConfig getServerConfig() {
		String httpUrl = SERVER_URL + "/api/common/configs?ts=" + System.currentTimeMillis();
		String result = requestGet(httpUrl, null);
		ServerConfig serverConfig = ServerConfig.parseString(result);
		return serverConfig;
	}
	
	/**
	 * An authenticated fetch for the given baby. The raw body is parsed as is: null on timeout,
	 * empty on failure.
	 */
	public ActiveGroup getActiveList(int babyId){
		String httpUrl = SERVER_URL+"/api/act/remind?babyId="+babyId+"&ts="+System.currentTimeMillis();
		String result = requestGet(httpUrl,getHttpHeader());
		ActiveGroup group = ActiveGroup.parseString(result);
		return group;
	}
	
	/**
	 * The name is percent-encoded and the birthday is sent as epoch milliseconds. Retries are off,
	 * so the server receives this create request at most once per call.
	 */
	public BabyInfo createBaby(String babyName, long birthdayMillis, int gender, int relation) {
		String httpUrl = SERVER_URL + "/api/user/createBaby?name=" + getEncodedParam(babyName) + 
				"&birthday=" + birthdayMillis + "&gender=" + gender + "&relation=" + relation + "&ts=" + System.currentTimeMillis();
		String result = requestGet(httpUrl, getHttpHeader(), false);
		return BabyInfo.parseString(result);
	}

	/**
	 * Takes the baby id from MyApplication rather than from a parameter.
	 */
	public UpLoadInfo getUploadInfo() {
		String httpUrl = SERVER_URL+"/api/file/getUploadToken?babyId="+MyApplication.getBabyId()+"&ts="+System.currentTimeMillis();
		String result = requestGet(httpUrl,getHttpHeader());
		UpLoadInfo uloadInfo = UpLoadInfo.parseString(result);
		return uloadInfo;
	}
	
	/**
	 * The same pattern with type=1 and no baby id.
	 */
	public UpLoadInfo getLogUploadInfo() {
		String httpUrl = SERVER_URL+"/api/report/getUploadToken?type=1&ts="+System.currentTimeMillis();
		String result = requestGet(httpUrl,getHttpHeader());
		UpLoadInfo uloadInfo = UpLoadInfo.parseString(result);
		return uloadInfo;
	}

	/**
	 * Baby.parseFromString turns the body into the general RequestResult type.
	 */
	public RequestResult getBabyInfo(int babyId) {
		String httpUrl = SERVER_URL + "/api/user/babyInfo?babyId=" + babyId + "&ts=" + System.currentTimeMillis();
		String result = requestGet(httpUrl, getHttpHeader());
		return Baby.parseFromString(result);
	}

	public BabyResult getBabies() {
		String httpUrl = SERVER_URL + "/api/user/babiesV2?ts=" + System.currentTimeMillis();
		String result = requestGet(httpUrl, getHttpHeader());
		return BabyResult.parseString(result);
	}
	
	public BabyDetail getBabyDetail(int babyId) {
		String httpUrl = SERVER_URL+"/api/baby/babyDetailV2?babyId="+babyId+"&ts="+System.currentTimeMillis();
		String result = requestGet(httpUrl,getHttpHeader());
		return BabyDetail.parseFromString(result, babyId);
	}
	
	/**
	 * The three cursors go out as beginId, beginTime and diaryTs: photoId, timeLineId and diaryId
	 * map to those query names in that order.
	 */
	public DynamicResult getNewRecentDynamics(int babyId, long photoId, long timeLineId, long diaryId) {
		String httpUrl = SERVER_URL + "/api/timeline/recentV3?babyId=" + babyId + "&beginId=" + photoId + "&beginTime=" + timeLineId 
				+ "&diaryTs=" + diaryId + "&ts=" + System.currentTimeMillis();
		String result = requestGet(httpUrl, getHttpHeader());
		return DynamicResult.parseString(result);
	}
	
	/**
	 * Overload without cursors; it calls the recentV2 path instead of recentV3.
	 */
	public DynamicResult getNewRecentDynamics(int babyId) {
		String httpUrl = SERVER_URL + "/api/timeline/recentV2?babyId=" + babyId + "&ts=" + System.currentTimeMillis();
		String result = requestGet(httpUrl, getHttpHeader());
		return DynamicResult.parseString(result);
	}

	/**
	 * Asks for timeline entries before timeLineId, which is sent as endId.
	 */
	public DynamicResult getNewHistoryDynamics(int babyId, long timeLineId) {
		String httpUrl = SERVER_URL + "/api/timeline/historyV3?babyId=" + babyId + "&endId=" + timeLineId + "&ts=" + System.currentTimeMillis();
		String result = requestGet(httpUrl, getHttpHeader());
		DynamicResult result2 = DynamicResult.parseString(result);
		return result2;
	}
	
	/**
	 * The last-record cursor is sent only when both photoId and dateDay are non-zero. If either is
	 * 0, the request asks for the first maxCount photos; for example, dateDay 5 with photoId 0
	 * sends no cursor.
	 */
	public RequestResult getPageAblums(int babyId, long dateDay, long photoId, int maxCount) {
		String httpUrl = null;
		if(photoId != 0 && dateDay != 0) {
			httpUrl = SERVER_URL + "/api/album/totalPhoto?babyId=" + babyId + "&lastRecordTime=" + dateDay + "&lastPhotoId=" + photoId + "&count=" + maxCount
					+ "&ts=" + System.currentTimeMillis();
		} else {
			httpUrl = SERVER_URL + "/api/album/totalPhoto?babyId=" + babyId + "&count=" + maxCount + "&ts=" + System.currentTimeMillis();
		}
		String result = requestGet(httpUrl, getHttpHeader());
		RequestResult requestResult = Photo.parseFromString(result);
		return requestResult;
	}
	
	/**
	 * Asks for photos from minDate on, which is sent as beginTime.
	 */
	public RecentPhoto getLatestAlbums(int babyId, long minDate) {
		String httpUrl = SERVER_URL + "/api/album/recentPhotoV1?babyId=" + babyId + "&beginTime=" + minDate + "&ts=" + System.currentTimeMillis();
		String result = requestGet(httpUrl, getHttpHeader());
		return RecentPhoto.parseFromString(result);
	}
	
	/**
	 * The same endpoint as getUploadInfo, but the body is parsed into an UploadToken.
	 */
	public UploadToken getUploadToken() {
		String httpUrl = SERVER_URL + "/api/file/getUploadToken?babyId=" + MyApplication.getBabyId() + "&ts=" + System.currentTimeMillis();
		String result = requestGet(httpUrl, getHttpHeader());
		UploadToken uploadToken = UploadToken.parseString(result);
		return uploadToken;
	}
	
	/**
	 * Adds withExt to the query, passed through as given.
	 */
	public UploadToken getUploadToken(int withExt) {
		String httpUrl = SERVER_URL + "/api/file/getUploadToken?babyId=" + MyApplication.getBabyId() + "&withExt=" + withExt + "&ts=" + System.currentTimeMillis();
		String result = requestGet(httpUrl, getHttpHeader());
		UploadToken uploadToken = UploadToken.parseString(result);
		return uploadToken;
	}	
	
	/**
	 * Token request with no baby id.
	 */
	public UploadToken getMediaUploadToken() {
		String httpUrl = SERVER_URL + "/api/file/mediaUpload?ts=" + System.currentTimeMillis();
		String result = requestGet(httpUrl, getHttpHeader());
		UploadToken uploadToken = UploadToken.parseString(result);
		return uploadToken;
	}

	/**
	 * Counts the click with the analytics helper before the like is sent.
	 */
	public RequestResult setTimelineNice(long timeLineId) {
		UmengEvent.sendCountData("click_great_count");
		return setNice(timeLineId);
	}
	
	public RequestResult cancelTimelineNice(long timeLineId) {
		return cancelNice(timeLineId);
	}

	/**
	 * The response is read and discarded, and null is returned on every path.
	 */
	public RequestResult setNice(long timeLineId){
		String httpUrl = SERVER_URL+"/api/action/likeTimeLine?babyId="+MyApplication.getBabyId()+
				"&timeLineId="+timeLineId+"&ts="+System.currentTimeMillis();
		requestGet(httpUrl,getHttpHeader());
		return null;
	}
	
	/**
	 * The same endpoint as setNice with cancel=1 added; it also always returns null.
	 */
	public RequestResult cancelNice(long timeLineId){

		String httpUrl = SERVER_URL+"/api/action/likeTimeLine?babyId="+MyApplication.getBabyId()+
				"&timeLineId="+timeLineId+"&cancel=1"+"&ts="+System.currentTimeMillis();
		requestGet(httpUrl,getHttpHeader());
		return null;
		
	}
	
	/**
	 * Counts the click, then sends the photo like; the response is ignored.
	 */
	public void setPhotoNice(long photoId){
		UmengEvent.sendCountData("click_like_count");
		String httpUrl = SERVER_URL+"/api/action/likePhoto?babyId="+MyApplication.getBabyId()+
				"&photoId="+photoId+"&ts="+System.currentTimeMillis();
		requestGet(httpUrl,getHttpHeader());
	}

	/**
	 * Sends cancel=1 to undo the like, with no analytics event and no result.
	 */
	public void cancelPhotoNice(long photoId){
		String httpUrl = SERVER_URL+"/api/action/likePhoto?babyId="+MyApplication.getBabyId()+
				"&photoId="+photoId+"&cancel=1"+"&ts="+System.currentTimeMillis();
		requestGet(httpUrl,getHttpHeader());
	}
	
	/**
	 * True only when the body parses as JSON with rescode equal to RescodeType.SUCCESS; a timeout
	 * or failure gives false.
	 */
	public boolean missBaby(int babyId){
		String httpUrl = SERVER_URL + "/api/action/miss?babyId=" + babyId + "&ts=" + System.currentTimeMillis();
		String result = requestGet(httpUrl, getHttpHeader());
		return parseBoolean(result);
	}
	
	/**
	 * The same as missBaby with following=1 added.
	 */
	public boolean missBabyFollowing(int babyId){
		String httpUrl = SERVER_URL + "/api/action/miss?babyId=" + babyId + "&following=1&ts=" + System.currentTimeMillis();
		String result = requestGet(httpUrl, getHttpHeader());
		return parseBoolean(result);
	}
	
	/**
	 * The timeline text is encoded and timePhotoId is appended as given. Returns the server
	 * rescode, or -3 when no parseable code came back.
	 */
	public int createTimeline(int babyId, String timeLine, String timePhotoId) {
		String httpUrl = SERVER_URL + "/api/timeline/create?babyId=" + babyId + "&text=" + getEncodedParam(timeLine) + "&data=" + timePhotoId + "&ts=" + System.currentTimeMillis();
		String result = requestGet(httpUrl, getHttpHeader());
		return parseRecode(result);
	}

	/**
	 * A null remark or phone number is replaced by an empty string before encoding, so the query
	 * always carries both keys. This endpoint sends the time value as _ instead of ts.
	 */
	public InvateCode getInvateCode(int babyId, int relation, String remarkName, String phoneNumber) {
		if(remarkName == null) {
			remarkName = "";
		}
		if(phoneNumber == null) {
			phoneNumber = "";
		}
		
		String httpUrl = SERVER_URL + "/api/user/invite?babyId=" + babyId + "&relation=" + relation + "&remark=" + getEncodedParam(remarkName) + "&mobile=" + getEncodedParam(phoneNumber) + "&_=" + System.currentTimeMillis();
		String result = requestGet(httpUrl, getHttpHeader());
		return InvateCode.parseString(result);
	}

	/**
	 * deviceType is fixed at 1, and parseBoolean reduces the result to a success flag.
	 */
	public boolean sendDeviceToken(String deviceTokenEn) {
		String httpUrl = SERVER_URL + "/api/user/deviceToken?babyId=" + MyApplication.getBabyId() + "&deviceToken=" + getEncodedParam(deviceTokenEn) + "&deviceType=1&ts=" + System.currentTimeMillis();
		String result = requestGet(httpUrl, getHttpHeader());
		return parseBoolean(result);
	}
	
	/**
	 * Both the code and the remark are percent-encoded.
	 */
	public JoinBaby joinBaby(String authCode, String remarkName) {
		String httpUrl = SERVER_URL + "/api/user/joinBaby?code=" + getEncodedParam(authCode) + "&remark=" + getEncodedParam(remarkName) + "&ts=" + System.currentTimeMillis();
		String result = requestGet(httpUrl, getHttpHeader());
		return JoinBaby.parseString(result);
	}

	/**
	 * md5Array is encoded and sent as a single string.
	 */
	public RequestResult checkPhotos(int babyId, String md5Array) {
		String httpUrl = SERVER_URL + "/api/file/checkFiles?babyId=" + babyId + "&sourceMd5s=" + getEncodedParam(md5Array) + "&ts=" + System.currentTimeMillis();
		String result = requestGet(httpUrl, getHttpHeader());
		return CheckResult.parseString(result);
	}
	
	/**
	 * endTime is sent as beginTime.
	 */
	public ReminderMResult remindGetM(int babyId, long endTime){
		String httpUrl = SERVER_URL+"/api/remind/getm?babyId="+babyId+"&beginTime="
				+endTime+"&ts="+System.currentTimeMillis();
		String result = requestGet(httpUrl,getHttpHeader());
		return ReminderM.parseString(result);
	}

	/**
	 * A single attempt with retries off; RequestResult.parseToEmptyRequestResult handles the body.
	 */
	public RequestResult verifyMobile(String countryCode, String mobile) {
		String httpUrl = SERVER_URL + "/api/user/verifyMobile?mobile=" + getEncodedParam(mobile) + "&country=" + getEncodedParam(countryCode) + "&ts=" + System.currentTimeMillis();
		String result = requestGet(httpUrl, getHttpHeader(), false);
		return RequestResult.parseToEmptyRequestResult(result);
	}
	
	/**
	 * Same as verifyMobile, but calls verifyNewMobile.
	 */
	public RequestResult verifyNewMobile(String countryCode, String mobile) {
		String httpUrl = SERVER_URL + "/api/user/verifyNewMobile?mobile=" + getEncodedParam(mobile) + "&country=" + getEncodedParam(countryCode) + "&ts=" + System.currentTimeMillis();
		String result = requestGet(httpUrl, getHttpHeader(), false);
		return RequestResult.parseToEmptyRequestResult(result);
	}
	
	/**
	 * Unlike the two verify calls, binding keeps retries on.
	 */
	public RequestResult bindingPhone(String countryCode, String mobile, String verifyCode) {
		String httpUrl = SERVER_URL + "/api/user/bindMobile?mobile=" + getEncodedParam(mobile) + "&country=" + getEncodedParam(countryCode) + "&code=" + getEncodedParam(verifyCode) + "&ts=" + System.currentTimeMillis();
		String result = requestGet(httpUrl, getHttpHeader());
		return RequestResult.parseToEmptyRequestResult(result);
	}

	public RequestResult deletePhoto(long photoId, Integer babyId) {
		String httpUrl = SERVER_URL + "/api/photo/delete?photoId=" + photoId + "&babyId=" + babyId + "&ts=" + System.currentTimeMillis();
		String result = requestGet(httpUrl, getHttpHeader());
		return RequestResult.parseToEmptyRequestResult(result);
	}
	
	/**
	 * The three modifyBaby calls share one endpoint and differ only in the field they send. Each
	 * includes the logged-in user id from MyApplication and returns the rescode or -3.
	 */
	public int modifyBabyName(int babyId, String name) {
		String httpUrl = SERVER_URL + "/api/user/modifyBaby?babyId=" + babyId + "&userId=" + MyApplication.getLoginUserId() + "&name=" + 
				getEncodedParam(name) + "&ts=" + System.currentTimeMillis();
		String result = requestGet(httpUrl, getHttpHeader());
		return parseRecode(result);
	}

	public int modifyBabyBirthday(int babyId, long birthdayMillis) {
		String httpUrl = SERVER_URL + "/api/user/modifyBaby?babyId=" + babyId + "&userId=" + MyApplication.getLoginUserId() + "&birthday=" + 
				birthdayMillis + "&ts=" + System.currentTimeMillis();
		String result = requestGet(httpUrl, getHttpHeader());
		return parseRecode(result);
	}
	
	/**
	 * The relation is free text, encoded and sent as the remark for destUser.
	 */
	public int modifyRelation(int babyId, int userId, String relation) {
		String httpUrl = SERVER_URL + "/api/user/modifyRelation?babyId=" + babyId + "&destUser=" + userId + "&remark=" + 
				getEncodedParam(relation) + "&ts=" + System.currentTimeMillis();
		String result = requestGet(httpUrl, getHttpHeader());
		return parseRecode(result);
	}

	public int modifyBabyGender(int babyId, int sexIndex) {
		String httpUrl = SERVER_URL + "/api/user/modifyBaby?babyId=" + babyId + "&userId=" + MyApplication.getLoginUserId() + "&gender=" + 
				sexIndex + "&ts=" + System.currentTimeMillis();
		String result = requestGet(httpUrl, getHttpHeader());
		return parseRecode(result);
	}

	/**
	 * Returns the shareUrl field only when rescode is 0. optInt also reads a missing rescode as 0,
	 * and a missing shareUrl then gives an empty string; a timeout, failure, other code or invalid
	 * JSON leaves null.
	 */
	public String getShareUrl(long photoId, Integer babyId) {
		String shareUrl = null;
		String httpUrl = SERVER_URL + "/api/photo/getShareUrl?photoId=" + photoId + "&babyId=" + babyId + "&ts=" + System.currentTimeMillis();
		String result = requestGet(httpUrl, getHttpHeader());
		if(result != null) {
			try {
				JSONObject jObject = new JSONObject(result);
				int recode = jObject.optInt("rescode");
				if(recode == 0) {
					shareUrl = jObject.optString("shareUrl");
				}
			} catch (JSONException e) { }
		}
		return shareUrl;
	}

	/**
	 * Asks the getUploadTokenBasic endpoint for a token for the current baby.
	 */
	public UploadToken getUploadTokenForBasic() {
		String httpUrl = SERVER_URL + "/api/file/getUploadTokenBasic?babyId=" + MyApplication.getBabyId() + "&ts=" + System.currentTimeMillis();
		String result = requestGet(httpUrl, getHttpHeader());
		UploadToken uploadToken = UploadToken.parseString(result);
		return uploadToken;
	}
	
	/**
	 * A null reply id or reply user is sent as an empty value, e.g. replyId=&replyUser=, so new
	 * comments and replies share one URL shape. mediaId is added only when non-null, and a comment
	 * event is counted first.
	 */
	public CommentResult addComment(Integer babyId, Long dynamicsId, Long commentContentId, Integer commentUserId, String currentText, Integer contentType, Long mediaId) {
		UmengEvent.sendCountData("timeline_comment_count");
		String httpUrl = SERVER_URL + "/api/timeline/addComment?babyId=" + babyId + "&timelineId=" + dynamicsId + "&replyId=" + 
					(commentContentId == null ? "" : commentContentId) + "&replyUser=" + (commentUserId == null ? "" : commentUserId) + "&content=" + 
					getEncodedParam(currentText) + "&type=" + contentType + "&ts=" + System.currentTimeMillis();
		if(mediaId != null) {
			httpUrl += "&mediaId=" + mediaId;
		}
		String result = requestGet(httpUrl, getHttpHeader());
		return CommentResult.parseString(result);
	}

	/**
	 * timeLineIds goes into the query as given. morePhotosIdArray is not sent and is only passed
	 * to the parser.
	 */
	public LikeAndComment getLikeInfoAndComments(int babyId, String timeLineIds, ArrayList<Long> morePhotosIdArray) {
		String httpUrl = SERVER_URL + "/api/timeline/getComments?babyId=" + babyId + "&timeLineIds=" + timeLineIds + "&ts=" + System.currentTimeMillis();
		String result = requestGet(httpUrl, getHttpHeader());
		return LikeAndComment.parseString(result, morePhotosIdArray);
	}

	/**
	 * The memo text is encoded; returns the rescode or -3.
	 */
	public int editPhotoMemo(int babyId, long photoId, String memoEdit) {
		String httpUrl = SERVER_URL + "/api/photo/editMemo?babyId=" + babyId + "&photoId=" + photoId + "&memo=" + getEncodedParam(memoEdit) + "&ts=" + System.currentTimeMillis();
		String result = requestGet(httpUrl, getHttpHeader());
		return parseRecode(result);
	}

	public int deletePhotoMemo(int babyId, long photoId) {
		String httpUrl = SERVER_URL + "/api/photo/deleteMemo?babyId=" + babyId + "&photoId=" + photoId + "&ts=" + System.currentTimeMillis();
		String result = requestGet(httpUrl, getHttpHeader());
		return parseRecode(result);
	}

	/**
	 * BabyGrowth.parseGrowthz turns the body into an int.
	 */
	public int getBabyGrowthz(int babyId) {
		String httpUrl = SERVER_URL + "/api/baby/growthz?babyId=" + babyId + "&ts=" + System.currentTimeMillis();
		String result = requestGet(httpUrl, getHttpHeader());
		return BabyGrowth.parseGrowthz(result);
	}

	/**
	 * Height and weight are appended in Java float format, so 75.5f becomes 75.5 and 3f becomes
	 * 3.0; recordData is sent as given.
	 */
	public int updateGrowth(int babyId, String recordData, float height, float weight) {
		String httpUrl = SERVER_URL + "/api/baby/updateGrowth?babyId=" + babyId + "&date=" + recordData + "&height=" + height + "&weight=" + weight + "&ts=" + System.currentTimeMillis();
		String result = requestGet(httpUrl, getHttpHeader());
		return parseRecode(result);
	}

	public int deleteGrowth(int babyId, String dateString) {
		String httpUrl = SERVER_URL + "/api/baby/clearGrowth?babyId=" + babyId + "&date=" + dateString + "&ts=" + System.currentTimeMillis();
		String result = requestGet(httpUrl, getHttpHeader());
		return parseRecode(result);
	}

	public MusicLetterResult getStoryLetter(int babyId) {
		String httpUrl = SERVER_URL + "/api/diary/story_letter?babyId=" + babyId + "&ts=" + System.currentTimeMillis();
		String result = requestGet(httpUrl, getHttpHeader());
		return MusicLetterResult.parseString(result);
	}
	
	/**
	 * Returns the raw body: null on timeout, empty on failure.
	 */
	public String replayStoryLetter(int babyId) {
		String httpUrl = SERVER_URL + "/api/diary/story_letter_read?babyId=" + babyId + "&ts=" + System.currentTimeMillis();
		String result = requestGet(httpUrl, getHttpHeader());
		return result;
	}

	public DynamicDetailResult getDynamicDetail(int babyId, long timelineId) {
		String httpUrl = SERVER_URL + "/api/timeline/detail?babyId=" + babyId + "&tid=" + timelineId + "&ts=" + System.currentTimeMillis();
		String result = requestGet(httpUrl, getHttpHeader());
		return DynamicDetailResult.parseString(result);
	}
	
	/**
	 * recordTime is sent as given; returns the rescode or -3.
	 */
	public int modifyPhotoRecordTime(int babyId, long photoId, long recordTime) {
		String httpUrl = SERVER_URL + "/api/photo/modify?babyId=" + babyId + "&photoId=" + photoId + "&recordTime=" + recordTime + "&ts=" + System.currentTimeMillis();
		String result = requestGet(httpUrl,getHttpHeader());
		return parseRecode(result);
	}
	
	/**
	 * msgCount is sent as count.
	 */
	public RequestResult getMessages(int babyId,int msgCount){
		String httpUrl = SERVER_URL + "/api/remind/messages?babyId=" + babyId + "&count="+msgCount + "&ts=" + System.currentTimeMillis();
		String result = requestGet(httpUrl,getHttpHeader());
		return MessageInfo.parseString(result);
	}
	
	/**
	 * No ts value is appended to this URL.
	 */
	public int readMessage(int babyId, int noReadCount){
		String httpUrl = SERVER_URL + "/api/remind/readMsg?babyId=" + babyId + "&count="+noReadCount;
		String result = requestGet(httpUrl,getHttpHeader());
		return parseRecode(result);
	}
	
	public RequestResult createDiary(int babyId, String title,  String description, long recordTime, 
			String location, String coordinate, ArrayList<Long> resIdList) {
		// A writing event is counted only when T0Event.isT0 returns true.
		if(T0Event.isT0()) {
			UmengEvent.sendCountData("t0_writeAllDiary");
		}
		String httpUrl = SERVER_URL + "/api/diary/create?babyId=" + babyId + "&title=" + getEncodedParam(title) + "&content=" + getEncodedParam(description)
				+ "&recordTime=" + recordTime + "&location=" + getEncodedParam(location) + "&coordinate=" + getEncodedParam(coordinate);
		// The attached ids are built into {"mediaIds":[...]} by appending each id with a trailing
		// comma and then cutting off the last character, so [5, 9] gives {"mediaIds":[5,9]}. The
		// JSON is encoded and sent with type=2; a null or empty list sends neither key.
		if(resIdList != null && resIdList.size() > 0) {
			StringBuilder jsonSb = new StringBuilder("{\"mediaIds\":[");
			for(long resId : resIdList) {
				jsonSb.append(resId + ",");
			}
			String json = jsonSb.substring(0, jsonSb.length() - 1);
			json += "]}";
			httpUrl += "&type=2&data=" + getEncodedParam(json);
		}
		// Retries are off, so at most one create request reaches the server per call.
		String result = requestGet(httpUrl, getHttpHeader(), false);
		return DiaryInfo.parseResult(result);
	}

	/**
	 * The metadata goes in the query string and storyData travels in the form body. A 14000 ms
	 * window gives 140 polls, and retries are off.
	 */
	public MusicStoryUploadResult createMusicStory(int babyId, String title, String musicCategory, String storyData, long recordTime, String location,
			String coordinate) {
		String httpUrl = SERVER_URL + "/api/diary/createMusicStory?babyId=" + babyId + "&title=" + getEncodedParam(title)
				+ "&tplId=" + getEncodedParam(musicCategory)
						+ "&recordTime=" + recordTime + "&location=" + getEncodedParam(location) + "&coordinate=" + getEncodedParam(coordinate);
		List<NameValuePair> pList = new ArrayList<NameValuePair>();
		pList.add(new BasicNameValuePair("storyData", storyData));
		String result = requestPost(httpUrl, getHttpHeader(), pList, 14*1000, false);
		return MusicStoryUploadResult.parseFromString(result);
	}

	/**
	 * The cursor (lastRecordTime, lastId) is sent only when both values are non-zero; otherwise
	 * the request asks for the first maxCount diaries. No ts value is added.
	 */
	public RequestResult getTotalDiaries(int babyId, long afterTime, long afterId, int maxCount) {
		String httpUrl = SERVER_URL + "/api/diary/total?babyId=" + babyId;
		if(afterTime != 0 && afterId != 0) {
			httpUrl = httpUrl + "&lastRecordTime=" + afterTime + "&lastId=" + afterId + "&count=" + maxCount;
		} else {
			httpUrl = httpUrl + "&count=" + maxCount;
		}
		String result = requestGet(httpUrl, getHttpHeader());
		return DiaryInfo.parseString(result);
	}
	
	public DiaryResult getRecentDiaries(int babyId, long recentTime) {
		String httpUrl = SERVER_URL + "/api/diary/recent?babyId=" + babyId + "&beginTime=" + recentTime;
		String result = requestGet(httpUrl, getHttpHeader());
		return DiaryInfo.parseRecent(result);
	}

	public int deleteDiary(int babyId, long diaryId) {
		String httpUrl = SERVER_URL + "/api/diary/delete?babyId=" + babyId + "&diaryId=" + diaryId;
		String result = requestGet(httpUrl, getHttpHeader());
		return parseRecode(result);
	}
	
	/**
	 * The cusDelete counterpart of deleteDiary; both return the rescode or -3.
	 */
	public int deleteCusDiary(int babyId, long diaryId) {
		String httpUrl = SERVER_URL + "/api/diary/cusDelete?babyId=" + babyId + "&diaryId=" + diaryId;
		String result = requestGet(httpUrl, getHttpHeader());
		return parseRecode(result);
	}

	/**
	 * Sends deviceType=1 as sendDeviceToken does; returns the rescode or -3.
	 */
	public int logOut(String token) {
		String httpUrl = SERVER_URL + "/api/user/logout?deviceToken=" + token + "&deviceType=1";
		String result = requestGet(httpUrl, getHttpHeader());
		return parseRecode(result);
	}

	/**
	 * The response is ignored.
	 */
	public void reportToken(String deviceToken) {
		String httpUrl = SERVER_URL + "/api/user/reportToken?deviceToken=" + deviceToken + "&deviceType=1";
		requestGet(httpUrl, getHttpHeader());
	}

	/**
	 * Returns the raw JSON body to the caller, null on timeout.
	 */
	public String getDiscoveryMenu(int babyId) {
		String httpUrl = SERVER_URL + "/api/common/discoveryV2?babyId=" + babyId + "&ts=" + System.currentTimeMillis();
		String result = requestGet(httpUrl, getHttpHeader());
		return result;
	}

	public int deleteComment(long timelineId, long commentId, int babyId) {
		String httpUrl = SERVER_URL + "/api/timeline/delComment?tid=" + timelineId + "&cid=" + commentId + "&babyId=" + babyId;
		String result = requestGet(httpUrl, getHttpHeader());
		return parseRecode(result);
	}

	public int deleteRelation(long userId, int babyId) {
		String httpUrl = SERVER_URL + "/api/user/delRelation?destUser=" + userId + "&babyId=" + babyId;
		String result = requestGet(httpUrl, getHttpHeader());
		return parseRecode(result);
	}
    
	public int exitBaby(int babyId) {
		String httpUrl = SERVER_URL + "/api/user/exitBaby?babyId=" + babyId;
		String result = requestGet(httpUrl, getHttpHeader());
		return parseRecode(result);
	}
	
	public int deleteBaby(int babyId) {
		String httpUrl = SERVER_URL + "/api/baby/delBaby?babyId=" + babyId;
		String result = requestGet(httpUrl, getHttpHeader());
		return parseRecode(result);
	}
	
	/**
	 * AddRelItem serializes the relations into a JSON array string, which is then encoded. The
	 * same list is passed to the parser together with the response.
	 */
	public AddRelationResult addFullRel(int babyId, ArrayList<AddRelItem> relationList) {
		String httpUrl = SERVER_URL + "/api/user/addFullRel?babyId=" + babyId + "&relData=" + 
					getEncodedParam(AddRelItem.getJsonArrayString(relationList)) + "&_=" + System.currentTimeMillis();
		String result = requestGet(httpUrl, getHttpHeader());
		return AddRelationResult.parseString(result, relationList);
	}

	/**
	 * Links the user with another baby under the encoded relation name; returns the rescode or -3.
	 */
	public int linkRel(int babyId, int userId, int relationBabyId, String relationName) {
		String httpUrl = SERVER_URL + "/api/user/linkRel?babyId=" + babyId + "&srcUser=" + userId + "&srcBaby=" + 
				relationBabyId + "&remark=" + getEncodedParam(relationName) + "&ts=" + System.currentTimeMillis();
		String result = requestGet(httpUrl, getHttpHeader());
		return parseRecode(result);
	}

	/**
	 * Returns a success flag from parseBoolean; no ts value is added.
	 */
	public boolean setChoice(int babyId, long photoId) {
		String httpUrl = SERVER_URL + "/api/photo/setChoice?babyId=" + babyId + "&photoId=" + photoId;
		String result = requestGet(httpUrl, getHttpHeader());
		return parseBoolean(result);
	}
	
	public boolean cancelChoice(int babyId, long photoId) {
		String httpUrl = SERVER_URL + "/api/photo/cancelChoice?babyId=" + babyId + "&photoId=" + photoId;
		String result = requestGet(httpUrl, getHttpHeader());
		return parseBoolean(result);
	}

	/**
	 * recentTime is sent as beginTime, and the body goes to the recent-records parser.
	 */
	public ChoiceResult getRecentChoices(int babyId, long recentTime) {
		String httpUrl = SERVER_URL + "/api/photo/recentChoices?babyId=" + babyId + "&beginTime=" + recentTime;
		String result = requestGet(httpUrl, getHttpHeader());
		return ChoiceResult.parseChoiceRecords(result);
	}
	
	public ChoiceResult getTotalChoices(int babyId) {
		String httpUrl = SERVER_URL + "/api/photo/totalChoices?babyId=" + babyId;
		String result = requestGet(httpUrl, getHttpHeader());
		return ChoiceResult.parseTotalChoices(result);
	}

	/**<pre>
	 * 获取支付订单 charge
	 * @param babyId	宝宝id
	 * @param channel	支付渠道名称
	 * @param goodsId	订单id
	 * @return	String 	服务器返回的 JSON 字符串
	 * </pre>
	 */
	public String getPayCharge(int babyId, String channel, int goodsId) {
		// Returns the raw body: null when the wait ran out, an empty string on failure.
		String httpUrl = SERVER_URL + "/api/pay/charge?babyId=" + babyId + "&orderId=" + goodsId + "&channel=" + channel;
		String result = requestGet(httpUrl, getHttpHeader());
		return result;
	}

    /**
     * False for null or empty input, invalid JSON, or any rescode other than RescodeType.SUCCESS.
     * A missing rescode reads as 0 through optInt.
     */
    private boolean parseBoolean(String result) {
    	boolean data = false;
    	if(!StringUtil.isEmpty(result)) {
    		try {
				JSONObject jObject = new JSONObject(result);
    			int rescode = jObject.optInt("rescode");
    			if(rescode == RescodeType.SUCCESS) {
    				data = true;
    			}
			} catch (JSONException e) { }
    	}
		return data;
	}
    
    /**
     * Returns rescode, or -3 when the body is null, empty, not JSON, or has no rescode that
     * converts to an int, since getInt then throws and the catch leaves -3 in place. For example,
     * {"rescode":5} gives 5 and "" gives -3.
     */
    private int parseRecode(String result) {
    	int recode = -3;
    	if(!StringUtil.isEmpty(result)) {
    		try {
				JSONObject jObject = new JSONObject(result);
    			recode = jObject.getInt("rescode");
			} catch (JSONException e) { }
    	}
		return recode;
	}

}

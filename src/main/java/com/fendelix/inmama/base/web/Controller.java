/*
 * Process-wide HTTP gateway that sends a Request to the app server and turns the JSON reply into a
 * Response. getInstance lazily creates one client, one set of timeouts and one cookie store;
 * execute reuses them for each call, so cookies set by one response go out with later requests
 * until clear replaces the store.
 */
package com.fendelix.inmama.base.web;

import android.net.http.AndroidHttpClient;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class Controller {
	public static final String SERVER_ADDR = System.getProperty("inmama.server", "api.service.example:90");  
	public static final String SERVER_WX = "www.service.example";
	/**
	 * Timeouts are in milliseconds: 10 seconds to connect, 20 seconds waiting for data.
	 */
	private static final int CONNECTION_TIMEOUT = 10000;
	private static final int SO_TIMEOUT = 20000;
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	
	private static Controller instance;
	private String TAG = this.getClass().getSimpleName();
	private AndroidHttpClient httpClient;
	private HttpContext httpContext;
	private HttpParams httpParams;
	private Gson gson;	
	
	private Controller(){
		httpClient = AndroidHttpClient.newInstance("OnlyMaMa Android Client");
		httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParams, SO_TIMEOUT);
		
		httpContext = new BasicHttpContext();
		httpContext.setAttribute(ClientContext.COOKIE_STORE, new BasicCookieStore());
		
		gson = new GsonBuilder().setDateFormat(DATE_FORMAT).create();
	}
	
	/**
	 * Synchronized so concurrent first calls cannot create two clients with separate cookie
	 * stores.
	 */
	public static synchronized Controller getInstance(){
		if(instance == null){
			instance = new Controller();
		}
		return instance;
	}
	
	public <T>Response<T> execute(Request request, Class<T> dataType) throws IOException{
		Response<T> response = new Response<T>();
		HttpUriRequest req = request.toHttpRequest(SERVER_ADDR);
		req.setParams(httpParams);
		
		Log.d(TAG, req.getMethod() + " " + req.getURI());
		HttpResponse resp = httpClient.execute(req, httpContext);
		response.code = resp.getStatusLine().getStatusCode();
		// The body is parsed only for status 200 with a dataType; the reply must be an object with
		// message and result, where an object result fills data, an array fills dataList and
		// anything else leaves both null.
		if(response.code == 200 && dataType != null){
			InputStream in = resp.getEntity().getContent();
			try{
				JsonObject jsonObj = new JsonParser().parse(new InputStreamReader(in)).getAsJsonObject();
				Log.d(TAG, jsonObj.toString());
				response.message = jsonObj.get("message").getAsString();
				JsonElement result = jsonObj.get("result");
				if(result.isJsonObject()){
					response.data = gson.fromJson(result, dataType);
				}else if(result.isJsonArray()){
					response.dataList = new ArrayList<T>();
					Iterator<JsonElement> elements = result.getAsJsonArray().iterator();
					while(elements.hasNext()){
						response.dataList.add(gson.fromJson(elements.next(), dataType));
					}
				}
			}finally{
				in.close();
			}
		}else{
			// The unread body is still closed so the connection is released; code then holds the
			// HTTP status and message stays null.
			resp.getEntity().getContent().close();
		}
		return response;
	}
	
	public void clear(){
		httpContext.setAttribute(ClientContext.COOKIE_STORE, new BasicCookieStore());
	}
}

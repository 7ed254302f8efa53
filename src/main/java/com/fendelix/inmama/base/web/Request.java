/*
 * Describes one call to the server, a method, a path and named text and file parameters, and
 * converts it into an HttpClient request. Callers chain addParam and addFile, then Controller
 * calls toHttpRequest with the host; GET and DELETE put the text parameters in the query string,
 * while POST and PUT send them in the body.
 */
package com.fendelix.inmama.base.web;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.message.BasicNameValuePair;

public class Request {
	public enum Method{
		GET,POST,PUT,DELETE
	}
	
	private Method method;
	/**
	 * HashMaps, so a repeated key replaces the earlier value and parameters come out in no fixed
	 * order.
	 */
	private HashMap<String, String> params;
	private HashMap<String, File> files;
	private String url;
	
	public Request(Method method, String url){
		this.method = method;
		this.url = url;
		this.params = new HashMap<String, String>();
		this.files = new HashMap<String, File>();
	}
	
	public Request addParam(String key, String value){
		this.params.put(key, value);
		return this;
	}
	
	public Request addFile(String name, File file){
		this.files.put(name, file);
		return this;
	}
	
	public HttpUriRequest toHttpRequest(String host){
		String requestUrl = "http://" + host + url;
		HttpUriRequest httpRequest = null;
		HttpEntity entity = null;
		
		switch(method){
		case GET:
		case DELETE:
			
			if(!params.isEmpty()){
				StringBuffer paramBuf = new StringBuffer();
				for(Map.Entry<String, String> param: params.entrySet()){
					paramBuf.append("&").append(param.getKey()).append("=");
					try {
						paramBuf.append(URLEncoder.encode(param.getValue(), "utf-8"));
					} catch (UnsupportedEncodingException e) {
						throw new RuntimeException(e);
					}
				}
				// Each pair was prefixed with &, so the first one is swapped for ?; e.g. a=1 and
				// b=x y become ?a=1&b=x+y, in either order.
				paramBuf.replace(0, 1, "?");
				requestUrl += paramBuf.toString();
			}
			break;
		case PUT:
		case POST:
			// Files are only sent with POST or PUT; any file switches the body to multipart with
			// the text params as text parts, otherwise params alone become a UTF-8 url-encoded
			// form and no params leave the body null.
			if(!files.isEmpty()){
				MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
				for(Map.Entry<String, String> param: params.entrySet()){
					entityBuilder.addTextBody(param.getKey(), param.getValue());
				}
				
				for(Map.Entry<String, File> file: files.entrySet()){
					entityBuilder.addPart(file.getKey(), new FileBody(file.getValue()));
				}
				
				entity = entityBuilder.build();
			}else if(!params.isEmpty()){
				List<BasicNameValuePair> pair = new ArrayList<BasicNameValuePair>();
				for(Map.Entry<String, String> param: params.entrySet()){
					pair.add(new BasicNameValuePair(param.getKey(), param.getValue()));
				}
				
				try {
					entity = new UrlEncodedFormEntity(pair, "utf-8");
				} catch (UnsupportedEncodingException e) {
					throw new RuntimeException(e);
				}
			}
		}
		
		switch(method){
		case GET:
			httpRequest = new HttpGet(requestUrl);
			break;
		case PUT:
			HttpPut putRequest = new HttpPut(requestUrl);
			putRequest.setEntity(entity);
			httpRequest = putRequest;
			break;
		case POST:
			HttpPost postRequest = new HttpPost(requestUrl);
			httpRequest = postRequest;
			// Content headers are copied from the entity only when a body exists, so a POST with
			// no params or files goes out empty.
			if(entity != null){
				postRequest.setEntity(entity);
				postRequest.setHeader(entity.getContentEncoding());
				postRequest.setHeader(entity.getContentType());
			}
			break;
		case DELETE:
			httpRequest = new HttpDelete(requestUrl);
			break;
		}
		
		return httpRequest;
	}
	
	
}

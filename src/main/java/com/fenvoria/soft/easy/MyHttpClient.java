/*
 * Sends HTTP requests with Apache HttpClient: getData for GET, postData for URL-encoded form posts
 * and postFile for a multipart upload of one file plus text fields. Each call builds its own
 * client and closes it and the response in finally, so no connection is shared between calls.
 * Failures are logged through MyLoger and printed, and the method returns "" instead of throwing.
 */
package com.fenvoria.soft.easy;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class MyHttpClient {

	private static MyLoger myLoger=new MyLoger(MyHttpClient.class);
	
	/**
	 * Decodes the body with EntityUtils' default charset, the one in the response Content-Type or
	 * else ISO-8859-1, while the two POST methods always decode as UTF-8.
	 */
	public static String getData(String url){
		CloseableHttpClient httpClient = HttpClientBuilder.create().build();
		HttpGet httpGet=new HttpGet(url);
		CloseableHttpResponse response=null;
		// Stays "" when the request fails, so to a caller an error and an empty body look the
		// same.
		String res="";
		try {
			response=httpClient.execute(httpGet);
			HttpEntity responseEntity=response.getEntity();
			res=EntityUtils.toString(responseEntity);
		} catch (ClientProtocolException e) {
			myLoger.infor(url+"报错");
			myLoger.infor(e.getMessage());
			e.printStackTrace();
		} catch (IOException e) {
			myLoger.infor(url+"报错");
			myLoger.infor(e.getMessage());
			e.printStackTrace();
		}finally{
			try {
				httpClient.close();
				if(response!=null)
					response.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return res;
	}

	/**
	 * Each row of strArr is {name, value}, and only its first two entries are read; with zero rows
	 * the post is sent with no body.
	 */
	public static String postData( String url,String[][]strArr){
		CloseableHttpClient httpClient=HttpClientBuilder.create().build();
		HttpPost httpPost=new HttpPost(url);
		String res="";
        CloseableHttpResponse response=null;
		try {
			httpPost.setHeader("Content-Type","application/x-www-form-urlencoded");
			if(strArr.length>0){
				List<BasicNameValuePair> params=new ArrayList<BasicNameValuePair>(2);
				for(int i=0;i<strArr.length;i++){
					params.add(new BasicNameValuePair(strArr[i][0],strArr[i][1]));
				}
				// UTF-8 so that non-ASCII values such as Chinese names are percent-encoded as
				// UTF-8 bytes.
				UrlEncodedFormEntity fromentity=new UrlEncodedFormEntity(params,StandardCharsets.UTF_8);
				httpPost.setEntity(fromentity);
			}
			response=httpClient.execute(httpPost);
			HttpEntity responseEntity=response.getEntity();
			res=EntityUtils.toString(responseEntity,StandardCharsets.UTF_8);
		} catch (ClientProtocolException e) {
			myLoger.infor(url+"报错");
			myLoger.infor(e.getMessage());
			e.printStackTrace();
		} catch (IOException e) {
			myLoger.infor(e.getMessage());
			myLoger.infor(url+"报错");
			e.printStackTrace();
		}finally{
			try {
				if(response!=null)
					response.close();
				httpClient.close();	
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return res;	
	}
	
	//上传文件
		public static String postFile( String url,String[][]strArr ,File file,String fileInputName){
			CloseableHttpClient httpClient=HttpClientBuilder.create().build();
			HttpPost httpPost=new HttpPost(url);
			String res="";
	        CloseableHttpResponse response=null;
			try {
				MultipartEntityBuilder multipartEntityBuilder=MultipartEntityBuilder.create();
				//添加文件参数		
				multipartEntityBuilder.addBinaryBody(fileInputName, file  ,ContentType.DEFAULT_BINARY , URLEncoder.encode(file.getName(), "utf-8"));
				//添加字符串参数
				if(strArr.length>0){
					// Every text part is labelled application/json, whatever its content.
					ContentType contentType= ContentType.APPLICATION_JSON;
				
					for(int i=0;i<strArr.length;i++){
						multipartEntityBuilder.addTextBody(strArr[i][0], strArr[i][1],contentType);
					}
				}
	            HttpEntity httpEntity = multipartEntityBuilder.build();
				httpPost.setEntity(httpEntity);
				
				response=httpClient.execute(httpPost);
				HttpEntity responseEntity=response.getEntity();
				res=EntityUtils.toString(responseEntity,StandardCharsets.UTF_8);
			} catch (ClientProtocolException e) {
				myLoger.infor(url+"报错");
				myLoger.infor(e.getMessage());
				e.printStackTrace();
			} catch (IOException e) {
				myLoger.infor(e.getMessage());
				myLoger.infor(url+"报错");
				e.printStackTrace();
			}finally{
				try {
					httpClient.close();
					if(response!=null)
						response.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return res;	
		}
}

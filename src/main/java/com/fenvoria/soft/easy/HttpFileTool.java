/*
 * Sends and receives files over HTTP with HttpURLConnection. downLoadFile uses none of the
 * object's fields: it GETs a URL, unpacks gzip if the server used it, and writes the bytes to a
 * local path. For uploads, the four-argument constructor reads the whole file into memory and
 * makes a random boundary. sendFile then writes one form-data part per comma-separated name/value
 * pair, appends the file part and the closing boundary, posts the buffer, and returns the server's
 * text reply. The buffer is never reset, so each upload needs a new object.
 */
package com.fenvoria.soft.easy;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.zip.GZIPInputStream;

public class HttpFileTool {
	private MyLoger myloger=new MyLoger(HttpFileTool.class);
	/**
	 * These are parallel arrays: qnames[i] is sent with qvalues[i], and sendFile refuses to post
	 * when their lengths differ.
	 */
	private String[] qnames; 
	private String[] qvalues;
	//数据中会出现多个相同的分割串，所以需要用系统时间和随机数来生产分割串
	private String boundary;
	private String  urlStr;
	private ByteArrayOutputStream byteostream;
	private byte[] bts;
	private File file;
	
	public HttpFileTool() {
	
	}
	
	/**
	 * 下载文件
	 * @param urlStr 网络url
	 * @param toFilePath 将要放到的本地路径
	 * @return 成功true 失败false
	 */
	public boolean downLoadFile(String urlStr,String toFilePath){
		HttpURLConnection httpUrlConnection=null;
		try {
			URL url=new URL(urlStr);
			httpUrlConnection=(HttpURLConnection) url.openConnection();	
			httpUrlConnection.setRequestMethod("GET");
			httpUrlConnection.setConnectTimeout(5000);
			httpUrlConnection.setReadTimeout(5000);
			httpUrlConnection.setDoOutput(true);				
			httpUrlConnection.setRequestProperty("Accept-Encoding","gzip");	
			httpUrlConnection.setRequestProperty("connection", "Keep-Alive");		
			httpUrlConnection.setRequestProperty("user-agent","Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/87.0.4280.88 Safari/537.36");			
			ByteArrayOutputStream bout=new ByteArrayOutputStream();
			//请求了gzip，服务器压缩时要先解压
			InputStream in=httpUrlConnection.getInputStream();
			// The response's Content-Encoding is checked rather than assumed, since the server may
			// ignore the gzip request and send plain bytes.
			DataInputStream din=new DataInputStream("gzip".equalsIgnoreCase(httpUrlConnection.getContentEncoding())?new GZIPInputStream(in):in);
			int len=-1;
			byte[] bts=new byte[2048];
			while((len=din.read(bts))!=-1){				
				bout.write(bts, 0, len);
			}
			din.close();
			httpUrlConnection=null;
			byte[] bts_read=bout.toByteArray();				
			//下载完成，写入文件
			if (bts_read.length>0) {				
				File f=new File(toFilePath);
				// An existing file is deleted and recreated; if either step fails, the method
				// returns false without writing.
				if(f.exists()){
					//删除
					boolean tmp =f.delete();
					if(!tmp)return false;
				}
				boolean tmp=f.createNewFile();
				if(!tmp)return false;
				try(FileOutputStream fout=new FileOutputStream(f)){
					fout.write(bts_read);
					fout.flush();
				}
				f=null;
				return true;
			}	
			return false;
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// This is reached only after an exception was caught; the connection is still null if the
		// URL could not be parsed.
		if(httpUrlConnection!=null){httpUrlConnection.disconnect();}
		httpUrlConnection=null;
		return false;
	}
	
	
	public HttpFileTool(String qnames,String qvalues,File file,String urlStr) {	
		this.qnames=qnames.split(",");
		this.qvalues=qvalues.split(",");
		this.boundary="sample"+System.currentTimeMillis()+"file"+Math.random()+"up";
		// Dots in the random double's text are replaced, so "...file0.42up" becomes
		// "...file0a42up".
		this.boundary=this.boundary.replace(".","a");
		this.byteostream=new ByteArrayOutputStream();
		this.urlStr=urlStr;
		this.file=file;
		// The whole file is held in memory as one array sized from its length, cast to int.
		this.bts=new byte[(int) file.length()];
		try(FileInputStream fin=new FileInputStream(file)){
			fin.read(this.bts);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}		
	}	
	//设置多部件数据
	private byte[] setDataPart(String name,String str){		
		// For name "token" and value "x" this yields "\r\n--B\r\nContent-Disposition: form-data;
		// name=\"token\" \r\n\r\nx", where B is the boundary.
		String body="\r\n";
		//一个Data-Post分割串开始
		body+="--"+boundary+"\r\n";
		//name的值
		body+="Content-Disposition: form-data; name=\""+name+"\" \r\n\r\n";	
		body+=str;
		//分割串由下一部分开头的"\r\n--"+boundary给出，这里不再重复
		return body.getBytes();	
	}	
	//设置文件的数据内容
	private void setFileDataPart(){		
		String body="\r\n";
		//一个Post分割串开始
		body+="--"+boundary+"\r\n";
		//name的值和filename值
		body+="Content-Disposition: form-data; name=\"uploadFile\";filename=\""+file.getName()+"\" \r\n\r\n";	
		try {
			byteostream.write(body.getBytes());
			byteostream.write(bts);			
			//最后一部分，以结尾分割串 --boundary-- 收尾
			body="\r\n--"+this.boundary+"--\r\n";
			byteostream.write(body.getBytes());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}		
	/**
	 * 上传文件，需要新建类上传文件
	 * @return
	 */
	public String sendFile(){		
		try {
			URL url=new URL(this.urlStr);
			HttpURLConnection httpUrlConnection=(HttpURLConnection) url.openConnection();			
			httpUrlConnection.setRequestMethod("POST");//设置请求方法有Get方法和Post方法
			httpUrlConnection.setDoOutput(true);
			httpUrlConnection.setDoInput(true);
			httpUrlConnection.setConnectTimeout(15000);				
			httpUrlConnection.setRequestProperty("Accept-Encoding","gzip");	
			httpUrlConnection.setRequestProperty("connection", "Keep-Alive");		
			httpUrlConnection.setRequestProperty("user-agent","Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/87.0.4280.88 Safari/537.36");
			httpUrlConnection.setRequestProperty("Content-Type","multipart/form-data; boundary="+this.boundary);
			// Both checks run before any part is written, so a rejected upload leaves the buffer
			// empty and sends nothing.
			if(this.qnames.length!=this.qvalues.length){
				this.myloger.infor("上传文件时 查询参数个数不匹配");
				return "";
			}
			if(this.bts.length==0){
				this.myloger.infor("上传文件时 文件字节为空");
				return "";
			}				
			// The text parts go first, in qnames order, and the file part goes last, because
			// setFileDataPart also writes the closing boundary.
			for(int i=0;i<this.qnames.length;i++){
				this.byteostream.write(setDataPart(this.qnames[i], this.qvalues[i]));
			}
				
			this.setFileDataPart();		
			OutputStream dout=httpUrlConnection.getOutputStream();
			dout.write(this.byteostream.toByteArray());
			dout.flush();
			dout.close();
			//从服务器获取返回数据
			InputStream din=httpUrlConnection.getInputStream();
			//中文处理，因此不适用二进制流读取
			BufferedReader recvBuf=new BufferedReader(new InputStreamReader(din, "utf-8"));
			String recvStr="";
			String t = "";
			// readLine drops line breaks, so a multi-line reply comes back as one joined string.
			while((t = recvBuf.readLine())!= null)
			    recvStr+=t;	
			recvBuf.close();
			this.myloger.infor("上传文件返回值："+recvStr);
			return recvStr;
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}			
		return "";		
	}	

	
}

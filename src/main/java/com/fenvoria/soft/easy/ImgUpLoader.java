/*
 * Uploads recorded frame directories to a server and asks it to build a video, tracking progress
 * in three SQLite tables. file_all lists every saved frame, file_up the frames the server
 * accepted, and file_mp4 the directories whose video request succeeded. sendDirFiles sends,
 * through sendFile, each frame of a directory that is in file_all but not yet in file_up, stops at
 * the first failure, then calls runFfmpeg, which skips directories already in file_mp4. The check
 * methods find directories left half uploaded or uploaded without a video, and sendNeedUpLoadDir
 * and runMp4List retry them.
 */
package com.fenvoria.soft.easy;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JOptionPane;

public class ImgUpLoader {
	private static MyLoger myLoger = new MyLoger(ImgUpLoader.class);
	
	/**
	 * 转义SQL字符串常量中的单引号
	 */
	static String escapeSql(String value){
		// O'Neil becomes O''Neil, which SQLite reads as one quote inside a quoted literal; null
		// passes through and, when concatenated, becomes the text null.
		return value == null ? null : value.replace("'", "''");
	}
	
	/**
	 * 上传文件为录屏序列中的一张图片
	 * @param file_path
	 * @param vehicle_no
	 * @param soft_code
	 * @param username
	 * @param token
	 * @return
	 */
	public static boolean sendFile(String file_path,String vehicle_no,String soft_code,String username,String token){
		//check the file;
		File file = new File(file_path);
		// Strips the file name to get its directory and deletes all rows for that directory from
		// file_all and file_up, so the whole series is dropped, not just this frame.
		if(!file.exists()){
			file_path = file_path.substring(0, file_path.lastIndexOf("/"));
			deleteFromDb(file_path);
			JOptionPane.showMessageDialog(null, "文件不存在");
			return false;
		}
		// Takes the last folder name, so ".../A1_abc/image0001.jpg" gives "A1_abc"; paths must use
		// '/' separators.
		String lastDirname = file_path.substring(0,file_path.lastIndexOf("/"));
		lastDirname = lastDirname.substring(lastDirname.lastIndexOf("/")+1, lastDirname.length());
		//post the file to url
		String[][] strArr = {{"filename",file.getName()},{"dirname",lastDirname},{"username",username},{"vehicle_no",vehicle_no},{"soft_code",soft_code},{"token",token}};
		String strJson =  MyHttpClient.postFile(ConfigStaStr.httpUrlStrSendImg, strArr, file, "uploadFile");
		MyJsonObject myJsonObject = new MyJsonObject(strJson);
		// On a failed reply nothing is recorded, so the frame stays pending and is sent again on a
		// later call.
		if(!"success".equals(myJsonObject.getRst())){
			return false;
		}
		//notice the file ,it has been updloaders 存入已上传数据库
		String filedirname = file_path.substring(0,file_path.lastIndexOf("/"));
		String sql = "insert into file_up (file_path,file_id,vehicle_no,soft_code) values ";
		sql += "('"+escapeSql(filedirname)+"','"+escapeSql(file.getName())+"','"+escapeSql(vehicle_no)+"','"+escapeSql(soft_code)+"')";
		MySqlite3.doUpdate(sql,ConfigStaStr.dbPath);
		return true;
	}
	
	
	/**
	 * 上传目录下尚未上传的图片，然后请求生成视频
	 * @param dirPath
	 * @return
	 */
	public static boolean sendDirFiles(String dirPath,String username,String token){
		if(dirPath.length()==0){return false;}
		//获取目录下未上传的文件
		String sql = "select distinct file_path||'/'||file_id,vehicle_no,soft_code from file_all where file_path||file_id not in (select file_path||file_id from file_up) and file_path='"+escapeSql(dirPath)+"'";
		ArrayList<ArrayList<String>> arr = MySqlite3.getRes(sql, ConfigStaStr.dbPath);
		boolean res = true;
		for (int i = 0; i < arr.size(); i++) {
			ArrayList<String> row = arr.get(i);
			res = sendFile(row.get(0), row.get(1), row.get(2),username,token);
			// Frames already sent stay in file_up, so a later call resumes with only the remaining
			// ones.
			if(!res){
				myLoger.infor(dirPath+"发送失败");
				return false;
			}
		}
		
		//图片上传完毕 发送录屏请求 runFfmpeg函数判断file_mp4表中，如果视频已经生成则不执行
		if(arr.size()>0){
			return runFfmpeg(dirPath,username,token );
		}else{
			ArrayList<ArrayList<String>> arr1 = MySqlite3.getRes("select file_path from file_up where file_path='"+escapeSql(dirPath)+"'", ConfigStaStr.dbPath);
			ArrayList<ArrayList<String>> arr2 = MySqlite3.getRes("select file_path from file_mp4 where file_path='"+escapeSql(dirPath)+"'", ConfigStaStr.dbPath);
			if(arr1.size()>0 && arr2.size()==0){
				return runFfmpeg(dirPath,username,token );
			}
		}
		return false;
	}
	
	
	/**
	 * 请求服务器把已上传的图片序列生成视频
	 * @param file_path
	 * @return
	 */
	public static boolean runFfmpeg(String file_path,String username,String token ){
		String sql = "select file_path from file_mp4  where file_path= '"+escapeSql(file_path)+"'";
		// An existing file_mp4 row counts as success without contacting the server.
		if(MySqlite3.getRes(sql,ConfigStaStr.dbPath).size()>0){System.out.println("已经转换了");return true;}
		String dirname = file_path.substring(file_path.lastIndexOf("/")+1,file_path.length());
		sql = "select distinct vehicle_no,soft_code  from file_up where file_path='"+escapeSql(file_path)+"'";
		ArrayList<ArrayList<String>> arr = MySqlite3.getRes(sql, ConfigStaStr.dbPath);
		if(arr.size()==0){System.out.println("没有发现数据");return false;}
		sql = "select count(*) from file_up  where file_path='"+escapeSql(file_path)+"'";
		ArrayList<ArrayList<String>> arr_count = MySqlite3.getRes(sql, ConfigStaStr.dbPath);
		//获取图片数量，多加8帧
		int img_count = Integer.parseInt(arr_count.get(0).get(0))+8;
		// vehicle_no and soft_code are taken from the first distinct row of the directory's
		// uploads.
		String vehicle_no = arr.get(0).get(0);
		String soft_code = arr.get(0).get(1);
		String[][] strArr = {{"dirname",dirname},{"vehicle_no",vehicle_no},{"soft_code",soft_code},{"username",username},{"token",token},{"filename",dirname},{"img_count",img_count+""}};
		String strJson =  MyHttpClient.postData(ConfigStaStr.httpUrlStrChangeMP4, strArr);
		MyJsonObject myJsonObject = new MyJsonObject(strJson);
		if(!"success".equals(myJsonObject.getRst())){
			JOptionPane.showMessageDialog(null, "请求失败："+myJsonObject.getMsg());
			return false;
		}
		//添加记录
		sql = "insert into file_mp4 (file_path) values ('"+escapeSql(file_path)+"')";
		MySqlite3.doUpdate(sql, ConfigStaStr.dbPath);
		return true;
	}
	
	/**
	 * 判断file_all(总文件列表)  相对于  file_up （已上传的文件列表）是否还有文件要上传
	 * @return
	 */
	public static  ArrayList<ArrayList<String>>  checkHasNeedUpLoadDir(){
		// Directories with at least one uploaded frame and at least one frame still missing;
		// directories never uploaded at all are not listed.
		String sql = "select distinct a.file_path from file_all a where a.file_path in(select distinct file_path from file_up) and a.file_path||a.file_id not in(select distinct file_path||file_id  from file_up)";
		ArrayList<ArrayList<String>> arr = MySqlite3.getRes(sql, ConfigStaStr.dbPath);
		return arr;
	}
	
	/**
	 * 判断file_all 和file_up 相对于file_mp4 是否还有文件要生成视频
	 * @return 返回目录列表
	 */
	public static ArrayList<ArrayList<String>> checkHasNeedRunMp4(){
		ArrayList<ArrayList<String>> arr = checkHasNeedUpLoadDir();
		// Returns null, not an empty list, both while uploads are still pending and when no
		// directory needs a video.
		if(arr.size()!=0){return null;}
		String sql = "select distinct a.file_path from file_up a where a.file_path not in (select distinct file_path from file_mp4) ";
		arr = MySqlite3.getRes(sql, ConfigStaStr.dbPath);
		if(arr.size()==0){return null;}
		return arr;
	}
	
	/**
	 * 将file_all 没有上传完成的上传 
	 */
	public static void  sendNeedUpLoadDir(ArrayList<ArrayList<String>> arr,String username,String token){
		String dirPath ="";
		Iterator<ArrayList<String>> iterator = arr.iterator();
		while(iterator.hasNext()){
			ArrayList<String> row = iterator.next();
			dirPath = row.get(0);
			// Each directory is tried on its own; a failed one does not stop the rest.
			sendDirFiles(dirPath,username,token);
		}
	}
	
	/**
	 * 处理mp4列表
	 * @param arr
	 */
	public static void runMp4List(ArrayList<ArrayList<String>> arr,String username,String token){
		String dirPath ="";
		Iterator<ArrayList<String>> iterator = arr.iterator();
		while(iterator.hasNext()){
			ArrayList<String> row = iterator.next();
			dirPath = row.get(0);
			runFfmpeg(dirPath,username,token);
		}
	}
	
	/**
	 * 从file_all和file_up中删除目录的记录
	 * @param dirPath
	 */
	public static void deleteFromDb(String dirPath){
		// Removes only the database rows, leaving the image files on disk and any file_mp4 row in
		// place.
		String sql ="delete from file_all where file_path='"+escapeSql(dirPath)+"'";
		MySqlite3.doUpdate(sql, ConfigStaStr.dbPath);
		
		sql ="delete from file_up where file_path='"+escapeSql(dirPath)+"'";
		MySqlite3.doUpdate(sql, ConfigStaStr.dbPath);
	}
	
}

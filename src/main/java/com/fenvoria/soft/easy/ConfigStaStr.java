package com.fenvoria.soft.easy;

/*
 * 系统配置的类，包括数据路径，默认缓存目录、相关http接口路径
 */
public class ConfigStaStr {
	//基本数据库文件	
	public static String dbPath="config.db";
	//默认缓存路径
	public static String cachePath="D:/Sample_Soft_Cache/";
	//登录测试http地址
	public static String httpUrlStrLoginTest="http://soft-portal.example:82/VehicleSoftWebApi/api/VehicleSoft/VendorLogin";
	//查询车辆变更清单http地址
	public static String httpUrlStrQueryOrder="http://soft-portal.example:82/VehicleSoftWebApi/api/VehicleSoft/GetOrderInfoByNo";
	
	//上传图片http地址
	public static String httpUrlStrSendImg="http://soft-portal.example:82/VehicleSoftWebApi/api/VehicleSoft/UploadScreenShot";
	
	//上传文件http地址
	public static String httpUrlStrSendFile="http://soft-portal.example:82/VehicleSoftWebApi/api/VehicleSoft/SaveVehicleSoftFile";
	
	//获取la文件并转成mp4http地址
	public static String httpUrlStrChangeMP4="http://soft-portal.example:82/VehicleSoftWebApi/api/VehicleSoft/RunCreatePeg";
	
	//获取软件类型http地址
	public static String httpUrlStrgetSoftList="http://soft-portal.example:82/VehicleSoftWebApi/api/VehicleSoft/GetSoftType";
	
}

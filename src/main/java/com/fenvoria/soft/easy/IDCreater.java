/*
 * Builds an id from the current milliseconds plus a ten-decimal random fraction, passed through
 * MyMD5.md5Encode.
 */
package com.fenvoria.soft.easy;

/**
 * 用当前时间和随机数，生成动态id号,MD5加密
 */
public class IDCreater {	
	public static String getId() {
		double a=Math.random();
		String aa=String.format("%.10f",a);
		String id=System.currentTimeMillis()+aa;	
		return MyMD5.md5Encode(id);		
	}
}

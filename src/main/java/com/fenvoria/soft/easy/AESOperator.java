package com.fenvoria.soft.easy;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 保存账户用的AES加解密，单例；密文为一行Base64
 */
public class AESOperator {
	private static final String KEY="FvSoftEasyRec#16";
	private static AESOperator instance=new AESOperator();
	private SecretKeySpec keySpec=new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "AES");

	private AESOperator() {
	}

	public static AESOperator getInstance() {
		return instance;
	}

	private Cipher cipher(int mode) throws Exception {
		Cipher cipher=Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(mode, keySpec);
		return cipher;
	}

	//加密
	public String encrypt(String text) {
		try {
			return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	//解密，失败返回空串
	public String decrypt(String text) {
		try {
			return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getDecoder().decode(text.trim())), StandardCharsets.UTF_8);
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}
}

/*
 * RSA with PKCS#1 v1.5 padding over Base64 text, using a public key given as Base64 X.509 data;
 * both directions parse the key again on every call.
 */
package com.taldabex.app.artisan.util;

import java.security.Key;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA加解密：密码用服务器公钥加密后传输；服务器用私钥加密的字段用公钥解密。
 */
public class RSAUtil {

	/** 服务器公钥（X.509，Base64） */
	public static String Public_Key = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDN3DMcEDTCBGa6UKoubJB82ygpngzljO+Vv2COcnLWQ2kWGGbGBT8duQZtGIvIeO8whVVmERTPVHwj/LFnA9U1COI7amRLIGy7hjCRBbf5DeAt8aaDV2JQqfeCCFgMRA+1nqcjbLwC1KpqVt1QITB8cxesrdrK1aqC5fFOA1JkxQIDAQAB";

	private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

	/** 用公钥加密，返回Base64文本 */
	public static String sign(String content, String publicKey) {
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, getPublicKey(publicKey));
			return Base64.encode(cipher.doFinal(content.getBytes("UTF-8")));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** 用公钥解密服务器以私钥加密的Base64文本 */
	public static String unSign(String content, String publicKey) throws Exception {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, getPublicKey(publicKey));
		return new String(cipher.doFinal(Base64.decode(content)), "UTF-8");
	}

	private static Key getPublicKey(String key) throws Exception {
		return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(key)));
	}
}

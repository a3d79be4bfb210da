/*
 * Wraps javax.crypto AES-CBC and RSA-OAEP calls and returns the output in DataEntryTemper, a
 * mutable byte holder whose methods change its bytes in place and return itself so calls chain,
 * e.g. AESEncrypt(text, key, iv).base64Encode().noWrap().String(). The byte[] AES overloads throw
 * checked crypto exceptions, while the String overloads and RSAEncryptByPublicKey catch them and
 * return a holder with null bytes. Key and IV strings become bytes via String.getBytes, so the key
 * must yield 16, 24 or 32 bytes and the IV 16 bytes.
 */
package com.dravibex.iwop.handler;

import android.util.Base64;

import com.dravibex.iwop.utils.Base64Helper;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 数据处理类
 */
public class DataEntryHandler {

	private static final String AES = "AES";
	/**
	 * CBC needs an IV of exactly one 16-byte AES block.
	 */
	private static final String AES_PADDING = "AES/CBC/PKCS7Padding";
	private static final String RSA = "RSA";
	/**
	 * Requested from the "BC" provider in RSAEncryptByPublicKey.
	 */
	private static final String RSA_PADDING = "RSA/ECB/OAEPPadding";

	private static final String UTF8 = "utf-8";

	public DataEntryHandler() {
	}

	public DataEntryTemper AESEncrypt(byte[] rawByte, String key, String iv) throws InvalidAlgorithmParameterException,
			InvalidKeyException, NoSuchPaddingException, NoSuchAlgorithmException, BadPaddingException,
			IllegalBlockSizeException {
		SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(), AES);
		Cipher cipher = Cipher.getInstance(AES_PADDING);
		cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(iv.getBytes()));
		return new DataEntryTemper(cipher.doFinal(rawByte));
	}

	public DataEntryTemper AESEncrypt(String raw, String key, String iv) {
		byte[] result;
		try {
			// Plain text is encoded as UTF-8; the holder gets raw ciphertext, not Base64, so
			// callers chain base64Encode for text output.
			result = AESEncrypt(raw.getBytes(UTF8), key, iv).bytes();
		} catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException |
				BadPaddingException | IllegalBlockSizeException | InvalidAlgorithmParameterException |
				UnsupportedEncodingException e) {
			e.printStackTrace();
			result = null;
		}
		return new DataEntryTemper(result);
	}

	public DataEntryTemper AESDecrypt(byte[] rawByte, String key,
												 String iv)
			throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidAlgorithmParameterException,
			InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
		IvParameterSpec zeroIv = new IvParameterSpec(iv.getBytes());
		SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(), AES);
		//支持AES算法填充模式
		Cipher cipher = Cipher.getInstance(AES_PADDING);
		//初始化解密模式 填充解密的密文和密钥
		cipher.init(Cipher.DECRYPT_MODE, keySpec, zeroIv);
		byte[] result = cipher.doFinal(rawByte);
		return new DataEntryTemper(result);
	}

	public DataEntryTemper AESDecrypt(String rawByte, String key, String iv) {
		byte[] result;
		try {
			// Unlike the byte[] overload, this one expects Base64 text and decodes it with flag 0
			// (Base64.DEFAULT) before decrypting.
			result = AESDecrypt(Base64.decode(rawByte.getBytes(UTF8), 0), key, iv).bytes();
		} catch (NoSuchAlgorithmException | NoSuchPaddingException | IllegalBlockSizeException
				| InvalidKeyException | BadPaddingException | InvalidAlgorithmParameterException
				| UnsupportedEncodingException e) {
			e.printStackTrace();
			result = null;
		}
		return new DataEntryTemper(result);
	}

	public DataEntryTemper RSAEncryptByPublicKey(byte[] data, String PublicKey) {
		byte[] result = null;
		try {
			//通过公钥字符串得到公钥对象
			byte[] publicBytes = Base64Helper.decode(PublicKey);
			KeyFactory keyFactory = KeyFactory.getInstance(RSA);
			X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(publicBytes);
			PublicKey publicKey = keyFactory.generatePublic(x509KeySpec);
			Cipher cipher = Cipher.getInstance(RSA_PADDING, "BC");
			cipher.init(Cipher.ENCRYPT_MODE, publicKey);
			result = cipher.doFinal(data);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new DataEntryTemper(result);
	}

	public static class DataEntryTemper {
		byte[] tempByte;

		DataEntryTemper(byte[] tempByte) {
			this.tempByte = tempByte;
		}

		public DataEntryTemper base64Encode() {
			// Null or empty bytes are returned unchanged, so a failed crypto step passes through
			// the chain.
			if (tempByte == null || tempByte.length == 0) {
				return this;
			}
			// Flag 0 is Base64.DEFAULT, which breaks output into lines; noWrap removes those
			// breaks.
			tempByte = Base64.encode(tempByte, 0);
			return this;
		}

		public DataEntryTemper base64Decode() {
			if (tempByte == null || tempByte.length == 0) {
				return this;
			}
			tempByte = Base64.decode(tempByte, 0);
			return this;
		}

		public byte[] bytes() {
			return tempByte;
		}

		public String String() {
			String result = null;
			try {
				result = new String(tempByte, UTF8);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			return result;
		}

		/**
		 * 基于 Base64 去除字符串里面的换行符
		 */
		public DataEntryTemper noWrap() {
			try {
				String raw = new String(tempByte, UTF8);
				// Removes every CR and LF, e.g. "QUJD\nREVG\n" becomes "QUJDREVG".
				String converted = raw.replaceAll("[\n\r]", "");
				tempByte = converted.getBytes(UTF8);
				return this;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// Reached only when UTF-8 is unsupported, leaving the holder empty.
			tempByte = null;
			return this;
		}

		public DataEntryTemper replaceEscape() {
			try {
				String raw = new String(tempByte, UTF8);
				// Undoes JSON-style escaped slashes, e.g. "a\/b" becomes "a/b".
				String converted = raw.replace("\\/", "/");
				tempByte = converted.getBytes(UTF8);
				return this;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			tempByte = null;
			return this;
		}
	}

}

/*
 * Computes the MD5 digest of a byte array as 32-character lowercase hex, returning null for null
 * input.
 */
package raldevel.tool.staticResource;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 计算MD5，结果与md5sum相同：32位小写十六进制
 */
public class MyMD5 {

	//bytes为null（文件不存在或读取失败）时返回null
	public static String getMD5(byte[] bytes) {
		if (bytes == null) {
			return null;
		}
		try {
			// Signum 1 makes the digest a positive number, and %032x restores leading zeros, so a
			// digest whose first byte is 0x0a still prints as "0a…".
			return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}

/*
 * Decodes standard Base64 text with the JDK decoder and copies the bytes into a growable output
 * stream sized to fit them.
 */
package v.common.coder;

import java.util.Base64;

import v.common.io.BytesOutputStream;

/**
 * Base64编解码
 */
public final class Base64Coder {
	/**
	 * 解码标准Base64字符串
	 */
	public static final BytesOutputStream decode(String s) {
		byte[] bs = Base64.getDecoder().decode(s);
		BytesOutputStream out = new BytesOutputStream(bs.length);
		out.write(bs, 0, bs.length);
		return out;
	}
}

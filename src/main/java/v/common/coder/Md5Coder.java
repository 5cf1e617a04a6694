package v.common.coder;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5摘要
 */
public final class Md5Coder {
	/**
	 * 文件内容的16字节MD5
	 * @param mapped true: 以内存映射读取文件; false: 分块读取
	 */
	public static final byte[] md5File(File file, boolean mapped) throws IOException {
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
		try (FileChannel ch = FileChannel.open(file.toPath(), StandardOpenOption.READ)) {
			if (mapped) {
				md.update(ch.map(FileChannel.MapMode.READ_ONLY, 0, ch.size()));
			} else {
				ByteBuffer buf = ByteBuffer.allocate(8192);
				while (ch.read(buf) != -1) {
					buf.flip();
					md.update(buf);
					buf.clear();
				}
			}
		}
		return md.digest();
	}
}

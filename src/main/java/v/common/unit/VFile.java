package v.common.unit;

import java.io.File;
import java.io.IOException;

import v.common.coder.Md5Coder;

public class VFile extends File {
	private static final long serialVersionUID = 1L;
	
	private final byte[] md5;
	
	/**
	 * @param path
	 * @throws IOException
	 */
	public VFile(String path) throws IOException {
		super(path);
		md5 = Md5Coder.md5File(this, false);
	}

	/**
	 * @param path
	 * @param md5
	 */
	public VFile(String path, byte[] md5) throws IOException {
		super(path);
		this.md5 = md5;
	}
	
	
	/**文件的MD5
	 * @return byte[16]
	 */
	public final byte[] md5(){
		return md5;
	}
	
}

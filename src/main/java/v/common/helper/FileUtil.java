/*
 * Path-string helpers, glob-based file scanning and file moving. scanResources strips a file:
 * prefix and takes the directory before the first '*' as the base. It turns the whole pattern into
 * a regex with starStrToRegex, then walks the base with scanFolder, matching each file's
 * base-prefixed path. moveTo renames a file, creating a missing parent directory, and falls back
 * to copying through IOHelper and then deleting the source.
 */
package v.common.helper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * 文件工具类
 */
public class FileUtil {
	/**
	 * 获取文件夹全路径
	 */
	public static final String getParent(String path) {
		// No slash, or a slash only at index 0, gives null: "a/b/c.txt" gives "a/b" and "/x" gives
		// null.
		int last = path.lastIndexOf('/');
		return last < 1 ? null : path.substring(0, last);
	}

	public static boolean moveTo(File sour, File target) {
		if (sour.renameTo(target)) return true;
		// The rename failed, so it is retried once after creating a missing parent directory;
		// otherwise the code copies.
		File tdir = target.getParentFile();
		if (!tdir.exists()) {
			tdir.mkdirs();
			if (sour.renameTo(target)) return true;
		}
		// The source is deleted only after a full copy; any IOException gives false and the source
		// stays.
		try (FileInputStream is = new FileInputStream(sour)) {
			IOHelper.rwWithClose(is, new FileOutputStream(target));
			sour.delete();
			return true;
		} catch (IOException e) {

		}
		return false;
	}

	public static final List<File> scanResources(String path) {
		if (path == null) return new LinkedList<File>();
		if (path.startsWith("file://")) path = path.substring(7);
		else if (path.startsWith("file:")) path = path.substring(5);
		if (path.isEmpty()) return new LinkedList<File>();
		String base = getBasePath(path);
		File f = new File(base);
		if (!f.exists() || f.isFile()) return new LinkedList<File>();
		// Only a "**" lets the scan enter subdirectories; without it only files directly in base
		// are checked.
		boolean isRes = path.contains("**");
		Pattern p = Pattern.compile(starStrToRegex(path));
		List<File> r = new LinkedList<File>();
		scanFolder(isRes, base, f, p, r);
		return r;
	}

	private static final void scanFolder(boolean isRes, String aname, File dir, Pattern p, List<File> r) {
		File[] fs = dir.listFiles();
		if (fs == null) {
			return;
		}
		for (File f : fs) {
			// Names carry the base path so they line up with the regex built from the full
			// pattern.
			String fname = aname + f.getName();
			if (f.isDirectory()) {
				if (isRes) scanFolder(isRes, fname + '/', f, p, r);
			} else if (p.matcher(fname).matches()) r.add(f);
		}
	}

	/**
	 * Keeps everything up to and including the last '/' before the first '*', so "a/b/c*.x" gives
	 * "a/b/"; with no '*', the last '/' overall is used.
	 */
	private static final String getBasePath(String path) {
		char c;
		int last = 0;
		for (int i = 0; i < path.length(); i++) {
			if ((c = path.charAt(i)) == '*') return path.substring(0, last);
			if (c == '/') last = i + 1;
		}
		return path.substring(0, last);
	}

	/**
	 * '**' becomes .* and can cross folders, a lone '*' becomes [^/]* within one segment, regex
	 * metacharacters are escaped, and the result is anchored at both ends.
	 */
	public static final String starStrToRegex(String glob) {
		char c;
		StringBuilder sb = new StringBuilder(glob.length() + 16);
		sb.append('^');
		for (int i = 0, len = glob.length(); i < len; i++) {
			if ((c = glob.charAt(i)) == '*') {
				if ((++i < len) && (glob.charAt(i) == '*')) sb.append(".*");
				else {
					// Steps back so the char after a lone '*' is read on the next pass.
					i--;
					sb.append("[^/]*");
				}
				continue;
			}
			switch (c) {
				case '$':case '(':case ')':case '+':case '.':case '?':case '[':
				case ']':case '^':case '{':case '|':case '}':case '\\': sb.append('\\');break;
				default:break;
			}
			sb.append(c);
		}
		sb.append('$');
		return sb.toString();
	}
}

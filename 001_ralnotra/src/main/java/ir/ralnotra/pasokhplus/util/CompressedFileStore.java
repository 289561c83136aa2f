/*
 * Stores strings as gzip-compressed files under a directory built from PasokhActivity.dataDir, and
 * reads them back. setDirectory must run first: while cacheDir is null, readFile returns null and
 * writeCompressed does nothing. deleteFile instead resolves its own directory argument. Text is
 * turned into bytes and back with the platform default charset in both directions. Errors are
 * printed and swallowed, so callers see only a null result or a missing file.
 */
package ir.ralnotra.pasokhplus.util;

import ir.ralnotra.pasokhplus.activity.PasokhActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class CompressedFileStore {

	private static String cacheDir = null;

	/**
	 * Appends the name to the data directory. A null or "null" name is appended as the literal
	 * text null, because Java string concatenation renders a null reference that way.
	 */
	private static String resolveDir(String dir) {
		if (dir == null || "null".equals(dir)) {
			dir = null;
		} else if ("".equals(dir)) {
			// An empty name yields the data directory plus "data".
			dir = "data";
		}
		return PasokhActivity.dataDir + dir;
	}

	public static void setDirectory(String d) {
		cacheDir = resolveDir(d);
	}

	public static String readFile(String fileName) {
		return readFrom(cacheDir, fileName);
	}

	private static String readFrom(String dir, String fileName) {
		String result = null;
		if (dir != null) {
			String path = dir + File.separator + fileName;
			try {
				File file = new File(path);
				// The whole file is read into one array sized from its length, so the gzip data
				// can be decompressed from memory.
				int size = (int) file.length();
				byte[] bytes = new byte[size];
				try (BufferedInputStream buf = new BufferedInputStream(
						new FileInputStream(file))) {
					buf.read(bytes, 0, bytes.length);
				}
				result = decompress(bytes);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	public static void deleteFile(String dir, String fileName) {
		if (dir != null) {
			dir = resolveDir(dir);
			String path = dir + File.separator + fileName;
			try {
				File fileToDelete = new File(path);
				fileToDelete.delete();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private static String decompress(byte[] compressed) throws IOException {
		final int BUFFER_SIZE = 32;
		ByteArrayInputStream is = new ByteArrayInputStream(compressed);
		GZIPInputStream gis = new GZIPInputStream(is, BUFFER_SIZE);
		// collect all bytes first so multi-byte characters are not split between chunks
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] data = new byte[BUFFER_SIZE];
		int bytesRead;
		while ((bytesRead = gis.read(data)) != -1) {
			out.write(data, 0, bytesRead);
		}
		gis.close();
		is.close();
		return new String(out.toByteArray());
	}

	public static void writeCompressed(String fileName, String content) {
		if (cacheDir != null) {
			String path = cacheDir + File.separator + fileName;
			try {
				File parentDir = new File(cacheDir);
				// Creates any missing directories so that opening the output file does not fail
				// when cacheDir does not exist yet.
				parentDir.mkdirs();
				File file = new File(path);
				ByteArrayOutputStream byteStream = new ByteArrayOutputStream(content.length());
				GZIPOutputStream gzipStream = new GZIPOutputStream(byteStream);
				gzipStream.write(content.getBytes());
				// Closing the gzip stream writes its trailer. Taking byteStream's bytes before
				// this would give incomplete data.
				gzipStream.close();
				byte[] compressedContent = byteStream.toByteArray();
				byteStream.close();
				try (BufferedOutputStream buf = new BufferedOutputStream(
						new FileOutputStream(file))) {
					buf.write(compressedContent);
					buf.flush();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}

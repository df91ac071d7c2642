// Stand-in for the native NPK book-package reader, which can't be had. A package here is a ZIP
// archive, read with java.util.zip entry by entry from the local headers, so a file that is still
// downloading can be read: an entry is ready only once all of its bytes are in the file.
package kr.co.sysavan.android_npk;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;
import java.util.zip.ZipEntry;

public class NPK {

	/** The entries found so far in one package file, and where the scan stopped. */
	static class Package {
		final String path;
		long scanned = 0;
		/** name -> {data offset, compressed size, method} */
		final HashMap<String, long[]> entries = new HashMap<String, long[]>();

		Package(String path) {
			this.path = path;
		}

		synchronized long[] find(String name) {
			if (!entries.containsKey(name)) {
				scan();
			}
			return entries.get(name);
		}

		/** Reads the local headers that arrived since the last scan; stops at the first incomplete entry. */
		private void scan() {
			try (RandomAccessFile f = new RandomAccessFile(path, "r")) {
				long len = f.length();
				byte[] h = new byte[30];
				while (scanned + 30 <= len) {
					f.seek(scanned);
					f.readFully(h);
					ByteBuffer b = ByteBuffer.wrap(h).order(ByteOrder.LITTLE_ENDIAN);
					if (b.getInt(0) != 0x04034b50) {
						return; // central directory: every entry is known
					}
					int flags = b.getShort(6), method = b.getShort(8);
					long csize = b.getInt(18) & 0xffffffffL;
					byte[] name = new byte[b.getShort(26) & 0xffff];
					long data = scanned + 30 + name.length + (b.getShort(28) & 0xffff);
					if (data > len) {
						return;
					}
					f.readFully(name);
					long end = data + csize;
					if ((flags & 8) != 0) {
						// sizes come after the data: find its end by inflating it
						if (method != ZipEntry.DEFLATED || (csize = deflatedSize(f, data, len)) < 0 || data + csize + 16 > len) {
							return;
						}
						f.seek(data + csize);
						end = data + csize + (Integer.reverseBytes(f.readInt()) == 0x08074b50 ? 16 : 12);
					}
					if (end > len) {
						return;
					}
					entries.put(new String(name, StandardCharsets.UTF_8), new long[] { data, csize, method });
					scanned = end;
				}
			} catch (IOException e) {
				// not readable (yet): nothing more is ready
			}
		}

		private static long deflatedSize(RandomAccessFile f, long pos, long len) throws IOException {
			Inflater inflater = new Inflater(true);
			byte[] in = new byte[8192], out = new byte[8192];
			try {
				while (!inflater.finished()) {
					if (inflater.needsInput()) {
						if (pos >= len) {
							return -1;
						}
						f.seek(pos);
						int n = f.read(in, 0, (int) Math.min(in.length, len - pos));
						pos += n;
						inflater.setInput(in, 0, n);
					}
					if (inflater.inflate(out) == 0 && inflater.needsDictionary()) {
						return -1;
					}
				}
				return inflater.getBytesRead();
			} catch (DataFormatException e) {
				return -1;
			} finally {
				inflater.end();
			}
		}
	}

	private static final HashMap<String, Package> packages = new HashMap<String, Package>();
	private static Package current = null;

	private static synchronized Package get(String path) {
		Package p = packages.get(path);
		// a file shorter than what was scanned has been started over
		if (p == null || new File(path).length() < p.scanned) {
			p = new Package(path);
			packages.put(path, p);
		}
		return p;
	}

	/** Opens the current package; the two ints select the key of a real NPK, which a ZIP has none of. */
	public static synchronized boolean streamablePackageOpen(String path, int projectId, int packageId) {
		if (!new File(path).canRead()) {
			return false;
		}
		current = get(path);
		return true;
	}

	public static synchronized void packageClose() {
		current = null;
	}

	/** True if the entry is in the current package and all of its bytes are in the file. */
	public static boolean isFileReady(String entry) {
		Package p = current;
		return p != null && p.find(entry) != null;
	}

	/** True if every named entry is ready in the package at path; the current package stays as it is. */
	public static boolean a(String path, int projectId, int packageId, ArrayList<String> names) {
		Package p = get(path);
		for (String name : names) {
			if (p.find(name) == null) {
				return false;
			}
		}
		return true;
	}

	/** The entry's stored bytes of the current package and its method, or null while it is not ready. */
	static byte[] read(String entry, int[] method) throws IOException {
		Package p = current;
		long[] e = p == null ? null : p.find(entry);
		if (e == null) {
			return null;
		}
		// one extra zero byte: the raw inflater may ask for one more byte than the data holds
		byte[] bytes = new byte[(int) e[1] + 1];
		try (RandomAccessFile f = new RandomAccessFile(p.path, "r")) {
			f.seek(e[0]);
			f.readFully(bytes, 0, (int) e[1]);
		}
		method[0] = (int) e[2];
		return bytes;
	}
}

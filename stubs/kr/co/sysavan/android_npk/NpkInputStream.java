// Stand-in for the native NPK reader's entry stream: reads one entry of the current package
// (a ZIP archive, see NPK), stored or deflated.
package kr.co.sysavan.android_npk;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipEntry;

public class NpkInputStream extends InputStream {

	/** Called on every read; returning false aborts the read with an IOException. */
	public interface ReadListener {
		boolean onRead(NpkInputStream stream);
	}

	private final String entryName;
	private InputStream in = null;
	private Inflater inflater = null;
	private IOException error = null;
	private ReadListener readListener = null;

	public NpkInputStream(String entryName) {
		this.entryName = entryName;
		try {
			int[] method = new int[1];
			byte[] bytes = NPK.read(entryName, method);
			if (bytes == null) {
				error = new FileNotFoundException(entryName + " is not ready");
			} else if (method[0] == ZipEntry.DEFLATED) {
				in = new InflaterInputStream(new ByteArrayInputStream(bytes), inflater = new Inflater(true));
			} else {
				in = new ByteArrayInputStream(bytes, 0, bytes.length - 1);
			}
		} catch (IOException e) {
			error = e;
		}
	}

	public void setReadListener(ReadListener listener) {
		readListener = listener;
	}

	@Override
	public int read() throws IOException {
		byte[] b = new byte[1];
		return read(b, 0, 1) == -1 ? -1 : b[0] & 0xff;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (in == null) {
			throw error != null ? error : new IOException(entryName + " is closed");
		}
		if (readListener != null && !readListener.onRead(this)) {
			throw new InterruptedIOException("reading " + entryName + " cancelled");
		}
		return in.read(b, off, len);
	}

	@Override
	public void close() throws IOException {
		if (in != null) {
			in.close();
			in = null;
		}
		if (inflater != null) {
			inflater.end();
			inflater = null;
		}
	}
}

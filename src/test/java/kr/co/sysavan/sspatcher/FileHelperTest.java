/*
 * Writes text through FileHelper and reads it back from internal storage. It checks the MD5 of the
 * stored file against the MD5 of the text's UTF-8 bytes, then reads a file from the app's external
 * storage by folder and name.
 */
package kr.co.sysavan.sspatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class FileHelperTest {

	@Test
	public void textWrittenReadsBackAsTextInternallyAndExternallyWithItsMd5() throws Exception {
		FileHelper files = FileHelper.getInstance();
		// The non-ASCII characters make the MD5 comparison below depend on the file holding
		// exactly the UTF-8 bytes.
		assertTrue(files.writeString("Hello, 세계", "notes/a.txt"));
		assertEquals("Hello, 세계", files.readInternalText("notes/a.txt"));
		assertEquals(ReplacementServer.md5("Hello, 세계".getBytes("UTF-8")), FileUtils.fileMd5(FileUtils.internalFile("notes/a.txt")));

		// The external file is written with FileUtils and read through FileHelper, which takes the
		// folder and the file name separately.
		assertTrue(FileUtils.writeText(FileUtils.appExternalFile("notes/b.txt"), "on the card"));
		assertEquals("on the card", files.readExternalText("notes", "b.txt"));
	}
}

/*
 * Runs BookManager's download queue under Robolectric against a ReplacementServer that serves a
 * copy of the server's data. The tests cover resuming, checksums, disk space, the daily comics
 * file, cancelling a retry and unknown books. Each test first syncs the bookshelf list, so
 * findBookEntry has each book's listed md5 and URL, then queues books through downloadAndRead with
 * the row listener and runs the main looper until the queue is empty. The assertions compare three
 * things with the list's md5: what the listener was told, the file on disk found through
 * StoragePaths, and the stored FileInfo record.
 */
package kr.co.sysavan.comico.control;

import static org.junit.Assert.*;

import android.app.Activity;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import host.Start;
import kr.co.sysavan.comico.control.DownloadManager.FileInfo;
import kr.co.sysavan.comico.control.DownloadTask.TaskResult;
import kr.co.sysavan.comico.control.DownloadTask.TaskState;
import kr.co.sysavan.comicomen.MyComicActivityTest;
import kr.co.sysavan.sspatcher.ExecutorHolder;
import server.ReplacementServer;

/** The download queue's rules, from the calls the bookshelf rows make, against the server's books. */
@RunWith(RobolectricTestRunner.class)
public class BookManagerTest {
	/**
	 * Started fresh for each test and stopped in stop; its requests list is what the tests count
	 * to see how often a book was asked for.
	 */
	ReplacementServer server;
	/**
	 * The copy of the server's data that the server reads; newEdition and the retry test change
	 * books in it, which is why each test gets its own copy.
	 */
	File data;
	Activity activity;
	/** What the downloads told the row: each Done_GetfileSize as "from/total", and each result. */
	final List<String> told = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Stands in for a bookshelf row and records only the size step and the final result, so a told
	 * list of ["500/1000", "Ok"] says the download resumed at byte 500 of 1000 and finished.
	 */
	final DownloadManager.DownloadListener row = new DownloadManager.DownloadListener() {
		public void onFinished(DownloadTask task, String key, String path, TaskResult result) {
			told.add(result.toString());
		}

		public void onProgress(DownloadTask task, String key, String path, TaskState state, int current, int total) {
			if (state == TaskState.Done_GetfileSize) told.add(current + "/" + total);
		}
	};

	@Before
	public void shelf() throws Exception {
		data = MyComicActivityTest.copyOfServerData();
		server = ReplacementServer.start();
		// phone is called with 100 << 20 (104857600) and true; the full-disk test calls it again
		// with the same values to undo its stats.
		MyComicActivityTest.phone(100 << 20, true);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The sync answers asynchronously, so the loop below runs the looper in 50 ms steps until
		// the book sets are in; without it findBookEntry would find nothing.
		BookManager.getInstance().syncMyComicsList();
		while (BookManager.getInstance().getBookSets().isEmpty()) Start.settle(50);
	}

	@After
	public void stop() {
		server.stop();
		System.clearProperty("server.data");
	}

	/**
	 * Queues the book as a row would, then waits at most 100 steps of 50 ms (about 5 s) for the
	 * queue to drain; a download still running after that is left to the assertions to catch.
	 */
	void download(int bookId) throws Exception {
		BookManager.getInstance().downloadAndRead(activity, bookId, true, row, false);
		for (int i = 0; i < 100 && !BookManager.getInstance().isQueueEmpty(); i++) Start.settle(50);
	}

	/**
	 * The record is keyed by the file name, so book 101 is "101.npk"; the tests expect null once a
	 * book's file has been dropped.
	 */
	static FileInfo record(int bookId) {
		return DownloadManager.getInstance().getFileInfo(bookId + ".npk");
	}

	static File file(int bookId) {
		return new File(StoragePaths.getFilesPath(bookId + ".npk"));
	}

	String listedMd5(int bookId) {
		return BookManager.getInstance().findBookEntry(bookId).npk.md5;
	}

	/** The server's edition of a book changes: one more page. */
	void newEdition(int bookId) throws Exception {
		// Copying page 0001 as 0009 makes the server's book larger, so after the resync the list
		// carries another md5 and the served file grows; the 500 ms settle lets the sync land.
		Files.copy(new File(data, "books/" + bookId + "/0001_.png").toPath(), new File(data, "books/" + bookId + "/0009_.png").toPath());
		BookManager.getInstance().syncMyComicsList();
		Start.settle(500);
	}

	/** What a download stopped half-way leaves: half the bytes, and a record with the size and no checksum yet. */
	static void interrupted(int bookId) throws Exception {
		// Halves the file in place, e.g. 1000 bytes down to 500, which is the offset a resumed
		// download starts from.
		try (RandomAccessFile f = new RandomAccessFile(file(bookId), "rw")) {
			f.setLength(f.length() / 2);
		}
		record(bookId).checksum = "";
		// save writes the changed record back, so the next download sees it.
		record(bookId).save();
	}

	@Test
	public void partialFileIsResumedAndASizeChangeOnTheServerRestartsTheWholeBook() throws Exception {
		download(101);
		byte[] whole = Files.readAllBytes(file(101).toPath());
		// After a whole download the record's checksum is the list's md5.
		assertEquals(listedMd5(101), record(101).checksum);

		interrupted(101);
		told.clear();
		download(101);
		// Traced for a 1000-byte book: the row is told "500/1000" once the size is known, then
		// "Ok", so only the missing half was fetched.
		assertEquals(List.of((whole.length / 2) + "/" + whole.length, "Ok"), told);
		assertArrayEquals(whole, Files.readAllBytes(file(101).toPath()));
		assertEquals(listedMd5(101), record(101).checksum);

		// A second interruption, this time with the server's book grown in between, so the half
		// file's stored size no longer matches the served one.
		interrupted(101);
		newEdition(101);
		told.clear();
		// The book's GETs so far, so the assertion below counts only this download's requests.
		int asked = Collections.frequency(server.requests, "GET http://api-server.example/books/101.npk");
		download(101);
		long size = file(101).length();
		assertTrue(size > whole.length);
		// the tail asked for is of another size: the file is deleted and the whole book asked for
		assertEquals(asked + 2, Collections.frequency(server.requests, "GET http://api-server.example/books/101.npk"));
		// The size step starts at 0: nothing of the old half was kept.
		assertEquals(List.of("0/" + size, "Ok"), told);
		assertEquals(listedMd5(101), record(101).checksum);
	}

	@Test
	public void md5OtherThanTheListsDeletesTheFileAndDownloadsTheBookAgain() throws Exception {
		// Tests the md5 rule alone: the file is whole, but the list now names another md5.
		download(101);
		String before = record(101).checksum;
		newEdition(101);
		assertNotEquals(before, listedMd5(101));

		told.clear();
		download(101);
		// "0/size" shows the whole file was fetched again rather than resumed.
		assertEquals(List.of("0/" + file(101).length(), "Ok"), told);
		assertEquals(listedMd5(101), record(101).checksum);
	}

	@Test
	public void fullDiskDeletesOtherBooksetsBooksOldestFirstUntilThereIsRoom() throws Exception {
		download(101);
		download(102);
		// Asks the server for book 301's length directly; it must be smaller than book 101 so that
		// deleting 101 alone makes room.
		int need = new URL(BookManager.getInstance().findBookEntry(301).npk.url).openConnection().getContentLength();
		assertTrue(need < file(101).length());
		// Registers the root's stats as 1 << 20 (1048576) blocks with none free or available, so
		// any free-space check sees a full disk.
		ShadowStatFs.registerStats("/", 1 << 20, 0, 0);
		CountDownLatch gate = new CountDownLatch(1);

		BookManager.getInstance().downloadAndRead(activity, 301, true, row, false);
		// Puts a task on the default executor that blocks on the gate until countDown below.
		ExecutorHolder.getDefaultExecutor().execute(() -> {
			try {
				gate.await();
			} catch (InterruptedException e) {
			}
		});
		// Waits up to about 5 s for book 101's file to go; book 102 is kept, since removing the
		// oldest book, 101, is enough.
		for (int i = 0; i < 100 && file(101).exists(); i++) Start.settle(50);
		assertFalse(file(101).exists());
		assertNull(record(101));
		assertTrue(file(102).exists());

		// Gives the disk room again before the gate is released, so the download of 301 can
		// finish.
		MyComicActivityTest.phone(100 << 20, true);
		gate.countDown();
		for (int i = 0; i < 100 && !BookManager.getInstance().isQueueEmpty(); i++) Start.settle(50);
		assertEquals(listedMd5(301), record(301).checksum);
		// Only the last message is compared: the download ended with Ok.
		assertEquals(List.of("Ok"), told.subList(told.size() - 1, told.size()));
	}

	@Test
	public void dailyComicsFileIsDroppedWhenAnotherBookIsQueued() throws Exception {
		// Book 201 is taken here as the daily comics file; queuing any other book drops both its
		// file and its record.
		download(201);
		assertTrue(file(201).exists());
		download(101);
		assertFalse(file(201).exists());
		assertNull(record(201));
		assertTrue(file(101).exists());
	}

	@Test
	public void cancelWhileWaitingToRetryStopsTheDownload() throws Exception {
		// Moving the book's folder away leaves the server nothing to serve for 102, so its
		// download fails and waits to retry.
		File book = new File(data, "books/102"), away = new File(data, "away");
		assertTrue(book.renameTo(away));
		BookManager.getInstance().downloadAndRead(activity, 102, true, row, false);
		Start.settle(300);
		int asked = Collections.frequency(server.requests, "GET http://api-server.example/books/102.npk");
		assertTrue(asked > 0);
		assertNotNull(BookManager.getInstance().findDownloadItemByBookId(102));
		BookManager.getInstance().cancelDownload(BookManager.getInstance().findBookEntry(102), true);
		// Waits 3.5 s; if no further GET for the book arrives in that time, the cancel stopped the
		// retry.
		Start.settle(3500);
		assertEquals(asked, Collections.frequency(server.requests, "GET http://api-server.example/books/102.npk"));

		assertTrue(away.renameTo(book));
		// With the folder back, the same book downloads whole, so the cancel left nothing that
		// blocks a new request.
		download(102);
		assertEquals(listedMd5(102), record(102).checksum);
	}

	@Test
	public void bookNotOnTheShelfIsAskedForByItsBookInfoAndIsNotServedUnpurchased() throws Exception {
		// Book 103 is not in the synced list, so it is looked up through book_info; the test
		// expects the error_bookinfo alert and nothing queued.
		BookManager.getInstance().downloadAndRead(activity, 103, true, row, false);
		Start.settle(500);
		assertTrue(server.requests.contains("GET http://api-server.example/api/book_info/iphone/103"));
		assertEquals(activity.getString(kr.co.sysavan.comico.R.string.error_bookinfo),
				org.robolectric.Shadows.shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertTrue(BookManager.getInstance().isQueueEmpty());
	}
}

/*
 * Drives the BookViewerController singleton under Robolectric with native graphics, using book
 * packages built in memory: a zip holding book.xml and small PNGs, written to a temp file and
 * opened in a real SSComicViewerView. Loads run on other threads and post back to the main looper,
 * so settle() idles that looper repeatedly while real time passes. The first test checks page and
 * cut numbering, masks, table-of-contents mapping and screen slicing. The second truncates the
 * file to stand for a download in progress, then checks that a page loads once its bytes arrive
 * but is never loaded after the book is destroyed.
 */
package kr.co.sysavan.sspbooklib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import kr.co.sysavan.halib.ImageDecoder;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BookViewerControllerTest {
	/**
	 * Shared singleton; close() destroys it after each test so the next open starts fresh.
	 */
	BookViewerController book = BookViewerController.getInstance();

	@After
	public void close() {
		if (book != null) book.destroy();
	}

	/** A book package: book.xml and a small PNG for each other name. */
	static byte[] zip(String bookXml, String... images) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			// book.xml is always the first entry, and images follow in argument order; the second
			// test relies on that order to find where each image's bytes start.
			zip.putNextEntry(new ZipEntry("book.xml"));
			zip.write(bookXml.getBytes(StandardCharsets.UTF_8));
			for (String name : images) {
				ByteArrayOutputStream png = new ByteArrayOutputStream();
				// Every image is the same 20x30 PNG, so the page sizes the viewer uses can come
				// only from the width and height in book.xml.
				Bitmap.createBitmap(20, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
				zip.putNextEntry(new ZipEntry(name));
				zip.write(png.toByteArray());
			}
		}
		return bytes.toByteArray();
	}

	/**
	 * The location is the id plus ".png", matching the entry names passed to zip().
	 */
	static String image(String id, int width, int height, String rects) {
		return "<image id=\"" + id + "\"><location>" + id + ".png</location><width>" + width + "</width><height>" + height + "</height>"
				+ rects + "</image>";
	}

	/** Opens the file as the viewer does, in a view of an activity's window, and waits until the book is open. */
	void open(File file) throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		SSComicViewerView view = new SSComicViewerView(activity);
		activity.setContentView(view);
		// A one-element array, so the anonymous listener can set the flag from inside the
		// callback.
		final boolean[] opened = { false };
		book.init(activity, new BookListener() {
			public void onAddPage(BookViewerController viewer, int pageCount) {
			}

			public void onOpened() {
				opened[0] = true;
			}

			public void onViewReset() {
			}

			public void onMenuToggled(boolean visible) {
			}

			public void onSliderVisibilityChanged(boolean visible) {
			}
		});
		book.open(view, file.getPath(), 1, 1, BookViewerController.ViewMode.Horizontal, false);
		// Keeps running the main looper in 20 ms steps until onOpened fires or 5 seconds pass.
		for (long end = System.currentTimeMillis() + 5000; !opened[0] && System.currentTimeMillis() < end; ) {
			settle(20);
		}
		assertTrue(opened[0]);
	}

	/** Runs the main looper while the loads on other threads come back. */
	static void settle(long ms) throws InterruptedException {
		// The sleep between idles lets worker threads post their results; each idle runs whatever
		// has been queued so far.
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void cutsMasksAndSlicesOfWideAndTallCutsComeFromBookXml() throws Exception {
		File file = File.createTempFile("book", ".npk");
		// img.9 has no image element, so only three pages result.
		String xml = "<book><imagebook id=\"imgbook.0\"><sourceId>img.1</sourceId><sourceId>img.9</sourceId><sourceId>img.2</sourceId>"
				+ "<sourceId>img.3</sourceId></imagebook>"
				+ image("img.1", 200, 300, "<rect no=\"0\" left=\"0\" top=\"0\" width=\"200\" height=\"150\"><point x=\"0\" y=\"0\"/>"
						+ "<point x=\"200\" y=\"1\"/><point x=\"200\" y=\"150\"/><point x=\"1\" y=\"150\"/></rect>"
						+ "<rect no=\"1\" left=\"0\" top=\"150\" width=\"200\" height=\"150\"><point x=\"0\" y=\"150\"/>"
						+ "<point x=\"200\" y=\"150\"/><point x=\"100\" y=\"300\"/></rect>")
				+ image("img.2", 320, 1400, "") + image("img.3", 1200, 400, "")
				+ "<toc id=\"toc.0\"><item startId=\"img.2\" endId=\"img.3\" title=\"Part 2\"/></toc></book>";
		Files.write(file.toPath(), zip(xml, "img.1.png", "img.2.png", "img.3.png"));
		open(file);

		// pages in the book's order (an unknown id left out), cuts numbered through the book, one cut for a page
		// without any, a mask only where the polygon is not the cut's rectangle, relative to the cut
		assertEquals(3, book.getPageCount());
		assertEquals(4, book.getItemCount());
		// Cuts are numbered through the whole book with lastItem exclusive: page 0 has its two
		// rects (0 to 2), and each rectless page gets one cut (2 to 3, 3 to 4).
		assertEquals(Arrays.asList(0, 2, 2, 3, 3, 4), Arrays.asList(book.getPage(0).firstItem, book.getPage(0).lastItem,
				book.getPage(1).firstItem, book.getPage(1).lastItem, book.getPage(2).firstItem, book.getPage(2).lastItem));
		BookViewerController.ImagePage first = (BookViewerController.ImagePage) book.getPage(0);
		// The first polygon is off its rectangle's corners by at most one pixel and still gets no
		// mask.
		assertNull(first.regions.get(0).maskPoints);
		// The triangle (0,150), (200,150), (100,300), minus the cut's top-left (0,150), gives
		// these points.
		assertEquals(Arrays.asList(new Point(0, 0), new Point(200, 0), new Point(100, 150)), first.regions.get(1).maskPoints);
		// A page without rects gets one cut covering its declared size, 320 by 1400.
		assertEquals(new Rect(0, 0, 320, 1400), book.getItem(2).getRect());
		// Toc ids img.2 and img.3 map to page indexes 1 and 2, since img.9 was dropped.
		assertEquals(Arrays.asList(1, 2), Arrays.asList(book.getTocEntries().get(0).startPage, book.getTocEntries().get(0).endPage));

		// split into screen-sized slices, the tall cut down its height and the wide one across its width, to their ends
		book.splitWidePages = true;
		// Item 2 is the tall 320x1400 cut.
		book.updateSubRects(2);
		List<Rect> slices = book.subRects;
		assertTrue(slices.size() > 1);
		for (int i = 1; i < slices.size(); i++) {
			assertEquals(slices.get(0).height(), slices.get(i).height());
			// Each slice starts below the previous slice's top and no lower than its bottom, so
			// neighbouring slices overlap or touch and leave no gap.
			assertTrue(slices.get(i).top > slices.get(i - 1).top && slices.get(i).top <= slices.get(i - 1).bottom);
		}
		assertEquals(0, slices.get(0).top);
		// The last slice ends fewer pixels short of 1400 than there are slices.
		assertTrue(1400 - slices.get(slices.size() - 1).bottom < slices.size());
		// Item 3 is the wide 1200x400 cut, sliced across its width.
		book.updateSubRects(3);
		slices = book.subRects;
		assertTrue(slices.size() > 1);
		for (int i = 1; i < slices.size(); i++) {
			assertTrue(slices.get(i).left > slices.get(i - 1).left && slices.get(i).left <= slices.get(i - 1).right);
		}
		assertTrue(1200 - slices.get(slices.size() - 1).right < slices.size());
	}

	@Test
	public void aPageStillDownloadingShowsOnceItsBytesAreInAndWaitsNoLongerThanTheBook() throws Exception {
		String xml = "<book><imagebook id=\"imgbook.0\"><sourceId>img.1</sourceId><sourceId>img.2</sourceId><sourceId>img.3</sourceId>"
				+ "</imagebook>" + image("img.1", 20, 30, "") + image("img.2", 20, 30, "") + image("img.3", 20, 30, "")
				+ "<toc id=\"toc.0\"></toc></book>";
		byte[] whole = zip(xml, "img.1.png", "img.2.png", "img.3.png");
		// ISO-8859-1 maps each byte to one char, so indexOf gives the byte offset of the entry
		// name. Cutting 20 bytes past it keeps img.1 whole and only the start of img.2's entry.
		int secondPage = new String(whole, StandardCharsets.ISO_8859_1).indexOf("img.2.png");
		File file = File.createTempFile("book", ".npk");
		Files.write(file.toPath(), Arrays.copyOf(whole, secondPage + 20));
		open(file);
		assertTrue(book.isCurrentPageReady());
		BookViewerController.Page second = book.getPage(1);
		assertFalse(second.isReady());

		// the page's image is asked for again a second later; by then its bytes are in the file and it loads
		ImageDecoder image = second.createThumbnail();
		settle(200);
		// After 200 ms the page's bytes are still missing, so no bitmap has been set.
		assertNull(image.cacheEntry.bitmap);
		int thirdPage = new String(whole, StandardCharsets.ISO_8859_1).indexOf("img.3.png");
		// The file now reaches into img.3's entry, so img.2's bytes are complete.
		Files.write(file.toPath(), Arrays.copyOf(whole, thirdPage + 20));
		assertTrue(second.isReady());
		Thread.sleep(1000);
		// Both real time and the main looper's clock are moved forward a second before settling.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		settle(500);
		assertNotNull(image.cacheEntry.bitmap);

		// a page still missing when the book closes is asked for no more, not even once the file has it
		ImageDecoder closed = book.getPage(2).createThumbnail();
		settle(200);
		book.destroy();
		// The full file is written only after destroy, so a later retry would succeed; the
		// assertion below shows none is made.
		Files.write(file.toPath(), whole);
		open(file);
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		settle(500);
		assertNull(closed.cacheEntry.bitmap);
	}
}

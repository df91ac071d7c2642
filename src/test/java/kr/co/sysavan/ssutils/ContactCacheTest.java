/*
 * Installs fake contact providers under the ContactsContract authority and checks what
 * ContactCache hands its listener. AddressBook answers the contacts query with four people without
 * phone or mail, and answers every other query with an empty cursor. load registers a provider,
 * attaches a listener that collects the contacts' names or the error text, and waits up to 10 s
 * for one of them. One test checks the order of the names; the other adds a person without a name
 * and checks that all five are still delivered.
 */
package kr.co.sysavan.ssutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import host.Start;

@RunWith(RobolectricTestRunner.class)
public class ContactCacheTest {

	/** The address book: four people without phone numbers or mail. */
	public static class AddressBook extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Every other query, such as for mail addresses, gets an empty single-column cursor,
			// so no person has any data beyond the contacts row.
			if (!uri.equals(ContactsContract.Contacts.CONTENT_URI)) return new MatrixCursor(new String[] {ContactsContract.CommonDataKinds.Email.DATA});
			MatrixCursor people = new MatrixCursor(new String[] {ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER});
			String[] names = {"Bob", "힘찬", "가람", "Anna"};
			// Ids run "1" to "4", and HAS_PHONE_NUMBER is "0" for all of them.
			for (int i = 0; i < names.length; i++) people.addRow(new Object[] {String.valueOf(i + 1), names[i], "0"});
			return people;
		}

		/**
		 * Returning true reports the provider as loaded successfully.
		 */
		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	/** Loads the address book that the provider class serves, as the web page's contact list asks; returns the names that the listener got. */
	static List<String> load(Class<? extends AddressBook> provider) throws Exception {
		// Registers a fresh instance of the given class under the contacts authority, so each test
		// gets its own address book.
		Robolectric.setupContentProvider(provider, ContactsContract.AUTHORITY);
		final List<String> names = new ArrayList<>();
		ContactCache.getInstance().attachListener(new ContactCache.Listener() {
			@Override
			public void onLoaded(java.util.Hashtable<String, ContactCache.Contact> byId, ArrayList<ContactCache.Contact> contacts, ArrayList<ContactCache.Contact> mobile) {
				for (ContactCache.Contact contact : contacts) names.add(contact.name);
			}

			@Override
			public void onError(String error) {
				// The error text is added too, so the wait below ends and the assertion shows what
				// failed.
				names.add(error);
			}
		}, true);
		// Polls on the wall clock in 50 ms steps until the listener has added something or 10 s
		// pass; a load that delivers no contacts leaves the list empty and waits the full 10 s.
		for (long end = System.currentTimeMillis() + 10000; names.isEmpty() && System.currentTimeMillis() < end; ) Start.settle(50);
		return names;
	}

	@Test
	public void theAddressBookReachesItsListenerSortedWithHangulNamesFirst() throws Exception {
		List<String> names = load(AddressBook.class);
		// Hangul comes before Latin even though Latin letters have lower code points, so this is
		// not plain code-point order; within each script 가람 precedes 힘찬 and Anna precedes Bob.
		assertEquals("[가람, 힘찬, Anna, Bob]", names.toString());
	}

	/** The same address book with one more person, whose name is not set. */
	public static class AddressBookWithoutAName extends AddressBook {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The cast holds because AddressBook returns a MatrixCursor in both branches.
			MatrixCursor people = (MatrixCursor) super.query(uri, projection, selection, args, order);
			// The fifth person, id "5", has a null display name and is added only to the contacts
			// query.
			if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) people.addRow(new Object[] {"5", null, "0"});
			return people;
		}
	}

	@Test
	public void aContactWithoutANameIsListedWithTheOthers() throws Exception {
		List<String> names = load(AddressBookWithoutAName.class);
		assertEquals(5, names.size());
		// The nameless person appears in the list as a null name.
		assertTrue(names.contains(null));
	}
}

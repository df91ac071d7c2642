/*
 * Loads the device contacts once on a background AsyncTask into three shared collections: a map by
 * contact id, a full list, and a list of contacts whose primary phone looks mobile, both lists
 * sorted by name with Hangul-initial names first. getInstance creates the single cache and starts
 * loading; attachListener registers the one listener, which is told on completion, at once if
 * loading already finished, or after a reload when refresh is requested. state moves NotStart to
 * MakingList in startLoad and to Done in the completion callback, and only NotStart allows a new
 * load.
 */
package kr.co.sysavan.ssutils;

import android.app.Application;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;

public class ContactCache {

	public class Contact {
		public String id;
		public String name;
		public String primaryPhone;
		public String primaryEmail;
		public ArrayList<String> phones;
		public ArrayList<String> emails;
		public String alias;

		public Contact() {
			phones = new ArrayList<String>();
			emails = new ArrayList<String>();
		}
	}

	class ContactNameComparator implements Comparator {
		public int compareByName(Contact o1, Contact o2) {
			int v = 0;
			if (o1 != null && o2 != null) {
				try {
					if (o1.name != null && o2.name != null) {
						v = o1.name.compareTo(o2.name);
					}
				} catch (Exception ee) {
				}
			}
			return v;
		}

		@Override
		public int compare(Object o1, Object o2) {
			return compareByName((Contact) o1, (Contact) o2);
		}
	}

	private static ContactCache instance = null;
	private Hashtable<String, Contact> contactsById;
	private ArrayList<Contact> contacts;
	private ArrayList<Contact> mobileContacts;
	private String error;
	private LoadState state;
	private LoadTask loadTask;
	private Listener listener;

	enum LoadState {
		NotStart, MakingList, Done
	}

	public static ContactCache getInstance() {
		if (instance == null) {
			instance = new ContactCache();
			// Loading starts only on first creation; later calls return the same instance whatever
			// its state.
			instance.startLoad();
		}
		return instance;
	}

	public ContactCache() {
		contactsById = new Hashtable<String, Contact>();
		contacts = new ArrayList<Contact>();
		mobileContacts = new ArrayList<Contact>();
		error = "";
		state = LoadState.NotStart;
		loadTask = null;
		listener = null;
	}

	private void startLoad() {
		// A load already running or finished is not restarted here; attachListener resets Done to
		// NotStart to force a reload.
		if (state != LoadState.NotStart)
			return;

		state = LoadState.MakingList;
		loadTask = new LoadTask();
		loadTask.setContext(AppContext.getApp());
		loadTask.setCallback(new Callback() {

			@Override
			public void onDone() {
				// Runs from onPostExecute on the UI thread after the background work replaced the
				// collections; onError follows onLoaded only when error text was recorded.
				state = LoadState.Done;
				if (listener != null) {
					listener.onLoaded(contactsById, contacts, mobileContacts);
					if (error.length() > 0)
						listener.onError(error);
				}

			}
		});
		loadTask.execute();
	}

	/**
	 * Names whose first char is 0xAC00 or above go first and the rest follow, each group keeping its
	 * sorted order. A null or empty name goes with the rest.
	 */
	public ArrayList<Contact> reorderNames(ArrayList<Contact> list) {
		ArrayList<Contact> hangulNames = new ArrayList<Contact>();
		ArrayList<Contact> otherNames = new ArrayList<Contact>();
		for (Contact c : list) {
			if (c.name != null && c.name.length() > 0 && c.name.charAt(0) >= 0xAC00) {
				hangulNames.add(c);
			} else {
				otherNames.add(c);
			}
		}
		hangulNames.addAll(otherNames);
		return hangulNames;
	}

	public class LoadTask extends AsyncTask<Long, Void, Long> {

		private Application context;
		private Callback callback;

		public LoadTask() {
			context = null;
			callback = null;
		}

		private boolean isTruthy(String val) {
			String v = val.trim().toLowerCase();
			// Accepts "true" in any case or "1" after trimming; anything else, including "0", is
			// false.
			return Boolean.parseBoolean(v) || v.equalsIgnoreCase("1");
		}

		private String digitsOnly(String s) {
			// Turns "010-1234-5678" into "01012345678", the form isMobileNumber tests.
			return s.replaceAll("[^0-9]", "");
		}

		/**
		 * Starts all three collections afresh, so a reload replaces earlier results instead of
		 * merging with them.
		 */
		protected Long loadContacts(Long... params) {
			if (context != null) {
				error = "";
				contactsById = new Hashtable<String, Contact>();
				contacts = new ArrayList<Contact>();
				mobileContacts = new ArrayList<Contact>();
				boolean success = true;
				try {
					Cursor cur = context
							.getContentResolver()
							.query(ContactsContract.Contacts.CONTENT_URI,
									null,
									null,
									null,
									null);

					if (cur != null) {
						while (cur.moveToNext()) {
							if (isCancelled())
								break;
							Contact c = new Contact();
							c.id = cur.getString(cur
									.getColumnIndex(ContactsContract.Contacts._ID));
							c.name = cur
									.getString(cur
											.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
							String hasPhoneNumber = cur
									.getString(cur
											.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
							// Phone rows are queried only when the contact row reports a number;
							// emails are queried for every contact.
							if (isTruthy(hasPhoneNumber)) {
								Cursor pCur = context
										.getContentResolver()
										.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
												null,
												ContactsContract.CommonDataKinds.Phone.CONTACT_ID
														+ " = " + c.id,
												null,
												null);

								if (pCur != null) {
									while (pCur.moveToNext()) {
										String number = pCur.getString(pCur
												.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
										String formattedNumber = PhoneNumberUtils
												.formatNumber(number);
										// Emergency numbers are dropped, so a contact whose only
										// number is one of them gets no primaryPhone.
										if (!PhoneNumberUtils
												.isEmergencyNumber(formattedNumber)) {
											c.phones.add(digitsOnly(formattedNumber));
										}
									}
									pCur.close();
								}

								// The first kept number becomes primaryPhone, which alone decides
								// mobile membership later.
								if (c.phones.size() > 0)
									c.primaryPhone = c.phones.get(0);
							}

							Cursor emailCur = context
									.getContentResolver()
									.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
											null,
											ContactsContract.CommonDataKinds.Email.CONTACT_ID
													+ " = " + c.id,
											null,
											null);
							if (emailCur != null) {
								while (emailCur.moveToNext()) {
									String email = emailCur
											.getString(emailCur
													.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
									c.emails.add(email);
								}
								emailCur.close();
							}
							if (c.emails.size() > 0)
								c.primaryEmail = c.emails.get(0);
							contactsById.put(c.id, c);
						}
						cur.close();
					}
				} catch (Exception ee) {
					success = false;
					error = AppContext.stackTraceToString(ee);
				}
				// The lists are built only after a successful query with at least one contact;
				// Hashtable value order carries no meaning, hence the sorts below.
				if (success && contactsById.size() > 0) {
					for (Contact c : contactsById.values()) {
						contacts.add(c);
						if (isMobileNumber(c.primaryPhone)) {
							mobileContacts.add(c);
						}
					}
					boolean setProp = false;
					try {
						System.setProperty(
								"java.util.Arrays.useLegacyMergeSort",
								"true");
						setProp = true;
					} catch (Exception le) {
						error = AppContext.stackTraceToString(le);
					}
					// Sorting runs only if setting the property succeeded; an
					// IllegalArgumentException from either sort marks failure, leaves the lists
					// unsorted and skips the Hangul-first reordering.
					if (setProp) {
						try {
							Collections.sort(contacts, new ContactNameComparator());
							Collections.sort(mobileContacts, new ContactNameComparator());
						} catch (IllegalArgumentException e) {
							success = false;
							error = AppContext.stackTraceToString(e);
						}
						if (success) {
							contacts = reorderNames(contacts);
							mobileContacts = reorderNames(mobileContacts);
						}
					}
				}
			}
			return null;
		}

		public String getError() {
			return error;
		}

		public void setContext(Application context) {
			this.context = context;
		}

		protected void finishLoad(Long result) {
			super.onPostExecute(result);
			if (callback != null) {
				callback.onDone();
			}
		}

		public void setCallback(Callback callback) {
			this.callback = callback;
		}

		public boolean isMobileNumber(String phoneNumber) {
			boolean mobile = false;
			if (phoneNumber != null) {
				String prefix = null;
				int len = phoneNumber.length();
				// The local form is tried first: "01012345678" has prefix "010" and matches.
				// Otherwise "821012345678" fails on "821" but its four-character prefix "8210"
				// matches. Numbers of three or fewer characters are never mobile.
				if (len > 3) {
					prefix = phoneNumber.substring(0, 3);
					mobile = prefix.matches("01[0-9]");
					if (mobile)
						return mobile;
				}
				if (len > 4) {
					prefix = phoneNumber.substring(0, 4);
					mobile = prefix.matches("821[0-9]");
				}
			}
			return mobile;
		}

		@Override
		protected Long doInBackground(Long... params) {
			return loadContacts(params);
		}

		@Override
		protected void onPostExecute(Long result) {
			finishLoad(result);
		}

	}

	public interface Listener {
		public void onLoaded(Hashtable<String, Contact> contactsById,
				ArrayList<Contact> contacts, ArrayList<Contact> mobileContacts);

		public void onError(String error);
	}

	public interface Callback {
		public void onDone();
	}

	public void attachListener(Listener listener, boolean refreshNeed) {
		this.listener = listener;
		if (this.listener != null) {
			// After a finished load, a refresh drops state to NotStart so the branch below starts
			// a new load; during a running load the listener is only stored and is called from the
			// completion callback.
			if (refreshNeed && state == LoadState.Done) {
				state = LoadState.NotStart;
			}
			if (state == LoadState.Done) {
				this.listener.onLoaded(contactsById, contacts, mobileContacts);
				if (error.length() > 0)
					this.listener.onError(error);
			} else if (state == LoadState.NotStart) {
				startLoad();
			}
		}
	}
}

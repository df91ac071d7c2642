/*
 * Tracks an invitation state per friend user id in one JSON object saved under KEY_SENT_LIST
 * through Prefs, mapping each id to STATE_PENDING, STATE_SENT or STATE_CONFIRMED. recordInvite
 * adds new ids as pending, handleIncomingIntent moves pending ids to sent when a link carrying a
 * matching friend code arrives, getSentFriendIds lists the sent ones, and markConfirmed moves sent
 * ids to confirmed. Friend codes have the form "version@userId" and count only when the version
 * equals the app's own. A JSON error in any step is swallowed and nothing is saved.
 */
package kr.co.sysavan.comico;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Iterator;

import kr.co.sysavan.ssutils.AppContext;
import kr.co.sysavan.ssutils.Prefs;
import kr.co.sysavan.sspatcher.WebLog;

import org.json.JSONException;
import org.json.JSONObject;

public class FriendStore {
	/**
	 * States only move forward: pending, then sent, then confirmed.
	 */
	final static int STATE_PENDING = 1;
	final static int STATE_SENT = 2;
	final static int STATE_CONFIRMED = 3;
	
	final static String KATALK_FRIEND_PARAM = "katalk_friend";
	final static String KEY_SENT_LIST = "katalkSendedList";

	/**
	 * "1.2@abc" gives "abc" only if the app version is "1.2", ignoring case; a null or empty code,
	 * one without exactly one separator, or a version mismatch gives "".
	 */
	public static String parseFriendId(String friendCode, Context ctx) {
		// version@user_id
		if (friendCode != null && friendCode.length() > 0) {
			String tokens[] = friendCode.split("@");
			if (tokens.length == 2) {
				String version = tokens[0];
				String userId = tokens[1];

				WebLog.getInstance();
				if (WebLog
						.getAppVersion(ctx)
						.equalsIgnoreCase(version)) {
					return userId;
				}
			}
		}
		return "";
	}

	/**
	 * A missing entry reads as "{}", giving an empty list; a value that is not an int throws, and
	 * the ids collected up to that point are returned.
	 */
	public static ArrayList<String> getSentFriendIds() {
		ArrayList<String> ret = new ArrayList<String>();
		try {
			String sendedListData = Prefs.getString(KEY_SENT_LIST, "{}");
			JSONObject sendedObj = new JSONObject(sendedListData);

			Iterator<String> it = sendedObj.keys();
			while (it.hasNext()) {
				String key = it.next();
				if (sendedObj.getInt(key) == STATE_SENT) {
					ret.add(key);
				}
			}
		} catch (JSONException e) {
		}
		return ret;
	}

	/**
	 * Only ids that are both currently sent and in ids change; the argument is returned as given,
	 * and nothing is saved if reading any value throws.
	 */
	public static ArrayList<String> markConfirmed(ArrayList<String> ids) {
		try {
			String sendedListData = Prefs.getString(KEY_SENT_LIST, "{}");
			JSONObject sendedObj = new JSONObject(sendedListData);

			Iterator<String> it = sendedObj.keys();
			while (it.hasNext()) {
				String key = it.next();
				if (sendedObj.getInt(key) == STATE_SENT && ids.contains(key)) {
					sendedObj.put(key, STATE_CONFIRMED);
				}
			}
			Prefs.putString(KEY_SENT_LIST, sendedObj.toString());
		} catch (JSONException e) {
		}
		return ids;
	}

	/**
	 * Changes state only for a known id still pending, and shows the toast only when that change
	 * is saved; unknown ids and ids in other states are ignored.
	 */
	public static void handleIncomingIntent(Intent intent, Context ctx) {
		String url = intent.getDataString();
		if (url != null) {
			Uri uri = Uri.parse(url);
			String friendCode = uri.getQueryParameter(KATALK_FRIEND_PARAM);

			if (friendCode != null && friendCode.length() > 0) {
				String userId = parseFriendId(friendCode, ctx);

				if (userId.length() > 0) {
					try {
						String sendedListData = Prefs.getString(KEY_SENT_LIST,
								"{}");
						JSONObject sendedObj = new JSONObject(sendedListData);
						if (sendedObj.has(userId)
								&& sendedObj.getInt(userId) == STATE_PENDING) {
							sendedObj.put(userId, STATE_SENT);

							Prefs.putString(KEY_SENT_LIST, sendedObj.toString());

							AppContext.showToast(R.string.added_katalk_friend);
						}
					} catch (JSONException e) {
					}
				}
			}
		}
	}

	public static void recordInvite(Uri uri, Context ctx) {
		String friendCode = uri.getQueryParameter(KATALK_FRIEND_PARAM);

		if (friendCode != null && friendCode.length() > 0) {
			String userId = parseFriendId(friendCode, ctx);
			if (userId.length() > 0) {
				try {
					String sendedListData = Prefs.getString(KEY_SENT_LIST,
							"{}");
					JSONObject sendedObj = new JSONObject(sendedListData);

					// Adding only absent ids keeps an id that is already sent or confirmed from
					// being reset to pending.
					if (!sendedObj.has(userId)) {
						sendedObj.put(userId, STATE_PENDING);
						Prefs.putString(KEY_SENT_LIST, sendedObj.toString());
					}
				} catch (JSONException e) {
				}
			}
		}
	}
}

package kr.co.sysavan.comico.control;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsResult;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;

import kr.co.sysavan.comico.AppConfig;
import kr.co.sysavan.comico.ComicoUtils;
import kr.co.sysavan.comico.FriendStore;
import kr.co.sysavan.comico.KakaoTalkInfo;
import kr.co.sysavan.comico.R;
import kr.co.sysavan.comico.TapjoyManager;
import kr.co.sysavan.comico.control.BadgeManager;
import kr.co.sysavan.comico.control.FileDownloadTask;
import kr.co.sysavan.comico.control.FriendListManager;
import kr.co.sysavan.comico.ui.DailyComicGate;
import kr.co.sysavan.comico.ui.MainFrame;
import kr.co.sysavan.comico.ui.MyComicActivity;
import kr.co.sysavan.comico.ui.TutorialActivity;
import kr.co.sysavan.ssiap.PurchaseManager;
import kr.co.sysavan.ssiap.PurchaseManager.PurchaseRecord;
import kr.co.sysavan.ssutils.AppContext;
import kr.co.sysavan.ssutils.AppLauncher;
import kr.co.sysavan.ssutils.ContactCache;
import kr.co.sysavan.sspatcher.ExecutorHolder;
import kr.co.sysavan.sspatcher.LogUtil2;
import kr.co.sysavan.sspatcher.WebLog;

import org.json.JSONObject;

/**
 * Both constructors run init, so the inner WebView, handler and headers exist before any public
 * method is called; until destroyWebView runs, every method relies on webView being non-null.
 */
public class ComicoWebView extends LinearLayout {
	
	public static String TAG = "ComicoWebView";
    /**
     * Host callbacks; many command branches call the listener without a null check, so it must be
     * set before the page can send commands.
     */
    public interface ComicoWebViewListener {
        void onHistoryChanged(boolean hasHistory);
        void onMyComicClick();

        /**
         * Receives the next parameter, which may be null, and its return value replaces the
         * default choice of navigating only when next is non-null.
         */
        boolean shouldNavigateAfterLogin(String next);
        Activity getActivity();
        /**
         * Receives the bid query value parsed as an int; a missing or non-numeric bid never
         * reaches this method because the parse fails first.
         */
        void onBookshelfSelected(int index);
    }

    /**
     * Set to null by destroyWebView; after that, any method that touches the page would
     * dereference null.
     */
    private WebView webView = null;
    /**
     * Kept from init and used for dialogs, preferences and system services, so it must be able to
     * show an AlertDialog.
     */
    private Context context = null;
    private ComicoWebViewListener listener = null;
    private RelativeLayout loadingFailLayout = null;
    /**
     * True from loadUrl or retry until onPageFinished or onReceivedError; onPageFinished hides the
     * failure layout only while this is still set.
     */
    private boolean loading = false;
    /**
     * Sent with every load made through loadUrl; it is filled once in init with the agent name and
     * version.
     */
    private HashMap<String, String> extraHeaders = new HashMap<String, String>();
    /**
     * Created in init on the thread that builds the view; each restore step is posted here so that
     * it runs after the current callback has returned.
     */
    private Handler handler = null;
    /**
     * Set by loadUrl when history should be cleared; onPageFinished clears history a second time
     * once the new page has arrived, which also removes the entry for the page that was showing
     * when loadUrl ran.
     */
    private boolean pendingClearHistory = false;
    private ProgressDialog progressDialog = null;
    /**
     * Position in the list from getRestoreHistory; confirmed records drop out of that list, so the
     * index moves forward only when a record is skipped.
     */
    private int restoreIndex = 0;
    /**
     * Counts restore requests sent; it is reset when a restore starts.
     */
    private int restoreCount = 0;
    /**
     * Sum of the positive add values from successful restore responses; it decides which final
     * dialog restoreNext shows.
     */
    private int restoredAmount = 0;

    /**
     * Intercepts every navigation the page starts and returns true from shouldOverrideUrlLoading,
     * so all real loads go back through ComicoWebView.loadUrl.
     */
    public class ComicoWebViewClient extends WebViewClient {
        private static final String TAG = "webclient";
        /**
         * Time and URL of the previous interception, used to treat a repeat of the same URL within
         * 2000 ms as a plain load instead of a command.
         */
        private long lastUrlTime = 0;
        private String lastUrl = "";

        /**
         * Callers call equalsIgnoreCase and trim on the result directly, which depends on this
         * method never returning null.
         */
        String getQueryParam(Uri url, String param) {
            String result = url.getQueryParameter(param);
            if (result == null) result = ""; // 파라미터가 없으면 빈 문자열을 돌려준다
            return result;
        }

        /**
         * Dispatches on the action value, ignoring case; an unrecognised action, including an
         * empty one, falls through to TapjoyManager.handleUrl with the full URL.
         */
        protected void processComicoCommand(String urlString) {
            Uri url = Uri.parse(urlString);
            Log.d(TAG, "processComicoCommand  host: " + url.getHost() + " query: " + url.getQuery());
            String action = getQueryParam(url, "action");
            // Sends back the id and pw saved by a previous loggedin command, both "" if never
            // saved, together with the OS and store name so the page can fill its login form.
            if (action.equalsIgnoreCase("fill_login_form")) {
                SharedPreferences pref = ComicoUtils.getPreferences(context);
                String id = pref.getString("id", "");
                String pw = pref.getString("pw", "");
                Map<?, ?> params = ComicoUtils.makeMap("command", "fill_login_form", "id", id, "pw", pw, "os", "android", "store", AppConfig.storeName);
                runCommand(params);

            } else if (action.equalsIgnoreCase("loggedin")) {
                // 로그인 성공
                SharedPreferences.Editor pref = ComicoUtils.getPreferences(context).edit();
                // These raw values are saved as they arrive, and fill_login_form and appjump later
                // read them back.
                String id = url.getQueryParameter("id");
                String pw = url.getQueryParameter("pw");

                pref.putString("id", id);
                pref.putString("pw", pw);
                pref.commit();

                // 디바이스 등록
                WebLog log = WebLog.getInstance();
                // Registers the device with the server; it runs on the shared executor with no
                // listener set, so its result is not checked here.
                FileDownloadTask downloadTask = new FileDownloadTask();
                String deviceUrl = String.format("%s?device_id=%s", AppConfig.getRegisterDeviceUrl(), log.getAppVersion(context));
                LogUtil2.logDebug(TAG, "Device register url :" + deviceUrl);
                downloadTask.configure(deviceUrl, 5000, 5000);
                downloadTask.executeOnExecutor(ExecutorHolder.getExecutor(), new Long[0]);

                // 로그인했으니 뱃지정보도 동기화
                BadgeManager.getInstance().syncBadgeNumbers();

                // next 파라메터 처리
                String next = url.getQueryParameter("next");
                // With no listener, navigation happens only when next is present; for example,
                // next "/list" loads AppConfig.baseUrl + "/list" with history cleared.
                boolean navigate = (next != null);

                if (listener != null)
                    navigate = listener.shouldNavigateAfterLogin(next);

                if (navigate) {
                    // History is cleared so that going back after login does not return to the
                    // login page.
                    loadUrl(AppConfig.baseUrl + next, true);
                }
          } else if (action.equalsIgnoreCase("bookshelf")) {
            // A bid that fails to parse, or any failure in the listener, is caught and logged, and
            // in that case checkDailyComicReferrer is skipped.
            if (listener != null) {
                try {
                    String str = url.getQueryParameter("bid");
                    listener.onBookshelfSelected(Integer.parseInt(str));

                    DailyComicGate.checkDailyComicReferrer();
                } catch (Exception e) {
                    LogUtil2.logErrorWithThrowable("webclient", "'bookshelf' command fail", e);
                }
            }
        } else if (action.equalsIgnoreCase("charge")) {
                //  과금 요청
                final String cid = getQueryParam(url, "cid");
                // Every charge parameter goes through getQueryParam, so a missing value becomes ""
                // instead of null.
                final String iap_id = getQueryParam(url, "iap_id");
                final String imopen = getQueryParam(url, "imopen");
                final String pid = getQueryParam(url, "pid");
                final String iap_name1 = getQueryParam(url, "iap_name");
                final String iap_price = getQueryParam(url, "iap_price");

                // A purchase starts only when both iap_id and iap_name contain something besides
                // whitespace; otherwise the command is ignored without any message.
                if (iap_id.trim().length() > 0 && iap_name1.trim().length() > 0) {

                    //  결제 요청시 정보를 저장할 etcData생성
                    JSONObject json = new JSONObject();
                    // Extra data kept with the purchase: cid is what restoreNext later reads back
                    // from stored records. Since getQueryParam never returns null, imopen is
                    // always stored, as true only when the text reads true ignoring case.
                    try {
                        json.put("cid", cid);
                        if (imopen != null) json.put("imopen", Boolean.parseBoolean(imopen));
                    } catch (Exception e) {
                        LogUtil2.logErrorWithThrowable(TAG, "error! in etcData creating", e);
                    }

                    // PurchaseManager needs the current activity before registerItem and purchase;
                    // listener must be set here.
                    Activity activity = listener.getActivity();
                    PurchaseManager.getInstance().setActivity(activity);

                    // On GoogleStoreV3, consumables still held are consumed before the new
                    // purchase; the callback ignores what was consumed or failed.
                    if ( AppConfig.store == PurchaseManager.StoreType.GoogleStoreV3 ) {
                        // 이미 소진되어야할 아이템이 있으면 소진시킨다.
                        PurchaseManager.getInstance().consumeItems(PurchaseManager.getInstance().getConsumableItems(), new PurchaseManager.ConsumeCallback()  {
                            @Override
                            public boolean onConsume(boolean hasError, Collection<PurchaseManager.ConsumableItem> consumed, Collection<PurchaseManager.ConsumableItem> failed) {
                                return true;
                            }
                        });
                    }
                    // 결제 전에 아이템을 등록한다.
                    PurchaseManager.getInstance().registerItem(new PurchaseManager.StoreItem(iap_id, iap_id, iap_name1, iap_price, PurchaseManager.ItemType.COUNTABLE_ITEM));
                    // iap_id serves as both identifiers of the registered item, and the same id is
                    // then passed to purchase along with the JSON extra data.
                    PurchaseManager.getInstance().purchase(iap_id, new PurchaseManager.PurchaseCallback() {

                        @Override
                        public boolean onResult(PurchaseManager.ResultCode code) {
                            // Success and timeout are handled here and return false; every other
                            // result code returns true.
                            boolean result = false;
                            if (code == PurchaseManager.ResultCode.SUCCESS) {
                                PurchaseManager.getInstance().dismissDialog();
                                PurchaseManager.PurchaseRequest request = PurchaseManager.getInstance().getCurrentRequest();
                                PurchaseManager.getEtcData(request.devPayload);

                                // 성공한것이니 웹서버에 과금성공을 보고한다.
                                Map<?, ?> params = ComicoUtils.makeMap("command", "charge", "iap_id", iap_id, "tid", request.payload, "cid", cid, "pid", pid, "imopen", imopen);
                                runCommand(params);
                                result = false;

                            } else if (code == PurchaseManager.ResultCode.ERROR_TIMEOUT) {
                                PurchaseManager.getInstance().dismissDialog();

                                result = false;
                                // 타임아웃나면 안내 모달창을 보여준다.
                                new AlertDialog.Builder(context)
                                        .setTitle(ComicoUtils.getString(R.string.notice))
                                        .setMessage(ComicoUtils.getString(R.string.payment_timeout))
                                        .setPositiveButton(ComicoUtils.getString(R.string.confirm), null)
                                        .show();
                            } else {
                                result = true;
                            }

                            return result;
                        }
                    }, json);
                }



            } else if (action.equalsIgnoreCase("charged")) {
            // 과금이 성공했을때 웹에서 보내오기를 받음
            String tid = url.getQueryParameter("tid");
            // Sent by the page after the server credited a purchase; tid is the order id to mark
            // confirmed so that a later restore skips it.
            String add = url.getQueryParameter("add");

            // 과금 결과를 받았으니 더이상 restore 처리를 할 필요가 없다.
            markRestoreConfirmed(tid);

            // An add of "0" means nothing was credited, so the page is reloaded; any other value
            // shows the success notice, which on GoogleStoreV3 appears only after the consume
            // callback runs.
            if (add.equals("0")) {
                // 추가된 양이 없으면 페이지를 다시 읽는다.
                retry();
            } else {
				// The success dialog is shown inside the consume callback, so the consumption has
				// been attempted before the user sees the notice.
				if ( AppConfig.store == PurchaseManager.StoreType.GoogleStoreV3 ) {
					PurchaseManager.getInstance().consumeItems(PurchaseManager.getInstance().getConsumableItems(), new PurchaseManager.ConsumeCallback() {
						@Override
						public boolean onConsume(boolean hasError, Collection<PurchaseManager.ConsumableItem> consumed, Collection<PurchaseManager.ConsumableItem> failed) {
							// 과금결과를 알램형태로 보여줘야 한다.
							new AlertDialog.Builder(context)
									.setTitle(ComicoUtils.getString(R.string.notice))
									.setMessage(ComicoUtils.getString(R.string.payment_succ))
									.setPositiveButton(ComicoUtils.getString(R.string.confirm), null)
									.show();
							return true;
						}
					});
				} else {
					// 과금결과를 알램형태로 보여줘야 한다.
					new AlertDialog.Builder(context)
							.setTitle(ComicoUtils.getString(R.string.notice))
							.setMessage(ComicoUtils.getString(R.string.payment_succ))
							.setPositiveButton(ComicoUtils.getString(R.string.confirm), null)
							.show();
				}
            }

        } else if (action.equalsIgnoreCase("restore")) {
            // 확인되지 않은 결제 기록을 하나씩 서버에 다시 보고한다.
            ArrayList<PurchaseRecord> records = getRestoreHistory();
            // With no unconfirmed records, a notice is shown; otherwise the counters are reset, a
            // non-cancelable progress dialog appears, and the first restoreNext is posted so that
            // it runs after this navigation callback returns.
            if (records.size() == 0) {
                new AlertDialog.Builder(context)
                        .setTitle(ComicoUtils.getString(R.string.notice))
                        .setMessage(ComicoUtils.getString(R.string.payment_check_but_nofail))
                        .setPositiveButton(ComicoUtils.getString(R.string.confirm), null)
                        .show();
            } else {
                showProgress(ComicoUtils.getString(R.string.restoring));
                restoreCount = 0;
                restoreIndex = 0;
                restoredAmount = 0;

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        restoreNext();
                    }
                });
            }

        } else if (action.equalsIgnoreCase("banner-in")) {
            // Opens the link inside a dialog that holds its own ComicoWebView; that view shares
            // this listener but has its own client, so commands from the banner page are handled
            // there.
            LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = vi.inflate(R.layout.popup_webview, null);

            ComicoWebView webView = (ComicoWebView)v.findViewById(R.id.comicowebview);
            webView.setComicoWebViewListener(listener);
            webView.loadUrl(url.getQueryParameter("link"), true);

            AlertDialog.Builder ad = new AlertDialog.Builder(context);
            ad.setView(v);
            ad.setPositiveButton(ComicoUtils.getString(R.string.close), null);
            ad.show();
        } else if (action.equalsIgnoreCase("banner-out")) {
            // 배너클릭에 의한 외부링크인 경우
                String link = url.getQueryParameter("link");

                // 카카오톡 링크인데 카카오톡이 설치되어 있지 않으면 알린다.
                if (link.indexOf("kakaolink") > -1) {
                    // The link is stopped with a toast only when KakaoTalkInfo exists and reports
                    // not installed; a null info lets the intent go ahead.
                    KakaoTalkInfo kakaoTalkInfo = KakaoTalkInfo.getInstance(context);
                    if (kakaoTalkInfo != null && !kakaoTalkInfo.isInstalled()) {
                        AppContext.showToast(R.string.katalk_not_installed);
                        return;
                    }
                }

                // Any other banner link is opened outside the app with ACTION_VIEW through the
                // listener's activity.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                listener.getActivity().startActivity(intent);

        } else if (action.equalsIgnoreCase("banner-app")) {
            // The link is a list of tokens separated by "|", each key_value; a token that does not
            // split into exactly two parts is dropped. For example "view_detailview|pid_12" opens
            // tab3 at the bookset detail URL followed by /12.
            String link = url.getQueryParameter("link");
            String[] args = link.split("\\|");
            Map<String, String> map = new HashMap<String, String>();
            for (String arg: args) {
                String[] parts = arg.split("_");
                if (parts.length != 2) continue;
                map.put(parts[0], parts[1]);
            }
            String v = map.get("view");

            if (v.equalsIgnoreCase("detailview")) {
                // detail화면으로 점프할때
                int pid = Integer.parseInt(map.get("pid"));
                MainFrame.startWithTab(listener.getActivity(), "tab3", String.format("%s/%d", AppConfig.getBooksetDetailUrl(), pid) );

            } else if (v.equalsIgnoreCase("bookshelf")) {
                // 서재로 점프할때
                MyComicActivity.start(listener.getActivity());

            } else if (v.equalsIgnoreCase("mypoint")) {
            }
        } else if (action.equalsIgnoreCase("move_in_app")) {
            // 앱내부의 정해진 탭 화면으로 전환시킨다.

            Hashtable<String, String> tabMap = new Hashtable<String, String>();
            // Only tabidx values "1" to "5" switch tabs; appurl is appended to AppConfig.baseUrl
            // to form the page for that tab.
            tabMap.put("1", "tab1");
            tabMap.put("2", "tab2");
            tabMap.put("3", "tab3");
            tabMap.put("4", "tab4");
            tabMap.put("5", "tab5");

            String tabs = url.getQueryParameter("tabidx");
            if (tabMap.containsKey(tabs)) {
                String tab = tabMap.get(tabs);
                String appUrl = url.getQueryParameter("appurl");
                MainFrame.startWithTab(listener.getActivity(), tab, AppConfig.baseUrl + appUrl);
            }

        } else if (action.equalsIgnoreCase("gallery-chat")) {
            // 채팅화면으로 전환시킨다.
            MainFrame.startWithTab(listener.getActivity(), "tab3", AppConfig.getChatUrl());

        } else if (action.equalsIgnoreCase("tutorial")) {
            // 튜토리얼 화면으로 전환시킨다.
            TutorialActivity.start(listener.getActivity());

        } else if (action.equalsIgnoreCase("appjump")) {
            // 지정된 App으로 점프
            PackageManager manager = context.getPackageManager();
            // getLaunchIntentForPackage returns null for a package that is not installed, and the
            // following calls then throw; that exception, like any launch failure, ends in the
            // appintent_failed toast.
            try {
                String packageName = url.getQueryParameter("packagename");
                Intent i = manager.getLaunchIntentForPackage(packageName);
                i.addCategory(Intent.CATEGORY_LAUNCHER);
                i.setAction(Intent.ACTION_MAIN);

                // The stored id and pw are added only when the target package is signed with the
                // same certificate as this app; a JSON error is ignored and the app is launched
                // without them.
                if (manager.checkSignatures(context.getPackageName(), packageName) == PackageManager.SIGNATURE_MATCH) {
                    try {
                        JSONObject obj = new JSONObject();
                        SharedPreferences pref = ComicoUtils.getPreferences(context);
                        obj.put("id",pref.getString("id", ""));
                        obj.put("pw", pref.getString("pw", ""));
                        i.putExtra("AppJump", obj.toString());
                    } catch (Exception e) {
                    }
                }

                listener.getActivity().startActivity(i);
            }
            catch (Exception e) {
                Toast.makeText(context, ComicoUtils.getString(R.string.appintent_failed), Toast.LENGTH_SHORT).show();
            }
        } else {
            //只要没有处理过的command，都走TapjoyManager
            TapjoyManager.getInstance().handleUrl(urlString);
        }
        }

        public void processEventCommand(String urlString) {
            Uri url = Uri.parse(urlString);

            String action = getQueryParam(url, "action");
            if (action.equalsIgnoreCase("getContactList")) {
                // 주소록 동기화 이벤트
                String refreshParam = getQueryParam(url, "refresh");
                // Surrounding spaces and case are ignored, so " TRUE " forces a reload of the
                // contact cache while any other value, including "", does not.
                boolean forceReload = refreshParam.trim().toLowerCase().equalsIgnoreCase("true");

                // When contacts load, each mobile contact is sent to the page, then a refresh
                // command, then a notice if there were none; after that the friend list is
                // fetched.
                ContactCache.Listener contactCacheListener = new ContactCache.Listener() {
                    @Override
                    public void onLoaded(Hashtable<String, ContactCache.Contact> contacts, ArrayList<ContactCache.Contact> allContacts, ArrayList<ContactCache.Contact> mobileContacts) {
                        // 전화번호와 id를 가지고 있는 리스트를 javascript에게 전달한다.
                        SharedPreferences pref = ComicoUtils.getPreferences(context);
                        WebLog log = WebLog.getInstance();
                        log.logEvent("end_contact_list_sync", "user_id", pref.getString("id", ""));
                        WebLog instance = WebLog.getInstance();
                        String uuid = instance.getAppVersion(context);

                        Map<?, ?> params;
                        for (ContactCache.Contact contact: mobileContacts) {
                            // The uuid joins the value from WebLog.getAppVersion and the contact's
                            // primary phone with "@".
                            params = ComicoUtils.makeMap("command", "addContactList", "id", contact.id, "name", contact.name, "phoneNumber", contact.primaryPhone, "uuid", uuid + "@" + contact.primaryPhone );
                            runCommand(params);
                        }
                        params = ComicoUtils.makeMap("command", "refreshContactList");
                        runCommand(params);
                        if (mobileContacts.size() == 0) {
                            new AlertDialog.Builder(context)
                                    .setTitle(ComicoUtils.getString(R.string.notice))
                                    .setMessage(ComicoUtils.getString(R.string.no_katalk_friend))
                                    .setPositiveButton(ComicoUtils.getString(R.string.confirm), null)
                                    .show();
                        }

                        // The friend result goes to the page only for HTTP 200 and while the
                        // current URL still contains /events/contact_list, so a response that
                        // arrives after the user has left that page is dropped.
                        FriendListManager.getInstance().setListener(new FriendListManager.FriendListListener() {
                            @Override
                            public void onResult(int httpCode, Boolean timedOut, JSONObject resultObject) {
                                // Guards against a result that arrives after destroyWebView has
                                // cleared the WebView.
                                if (webView == null) return;
                                if (httpCode != HttpURLConnection.HTTP_OK) return; // error!
                                String url = webView.getUrl();
                                if (url == null) return;
                                if (url.indexOf("/events/contact_list") == -1) return; // 현재 화면이 contact리스트 화면이 아니다

                                Map<?, ?> params = null;
                                if (resultObject != null) {
                                    String result = resultObject.toString();
                                    params = ComicoUtils.makeMap("command", "refreshEventInfo", "info", result);
                                    runCommand(params);
                                }
                            }
                        });
                        FriendListManager.getInstance().fetchFriends();
                    }

                    @Override
                    public void onError(String message) {
                        SharedPreferences pref = ComicoUtils.getPreferences(context);
                        WebLog log = WebLog.getInstance();
                        log.logEvent("error_contact_list_sync", "user_id", pref.getString("id", ""), "error", message);
                    }
                };

                // The begin_contact_list_sync event is logged after the listener is attached; the
                // end or error events come from the listener callbacks.
                ContactCache.getInstance().attachListener(contactCacheListener, forceReload);

                SharedPreferences pref = ComicoUtils.getPreferences(context);
                WebLog log = WebLog.getInstance();
                log.logEvent("begin_contact_list_sync", "user_id", pref.getString("id", ""));

            } else if (action.equalsIgnoreCase("fillPhoneNumber")) {
                // 전화번호 가지고 오기 이벤트
                TelephonyManager tm = (TelephonyManager)getContext().getSystemService(Context.TELEPHONY_SERVICE);
                if (tm != null) {
                    // A null or empty number sends nothing; otherwise every non-digit is removed,
                    // so "+1 (555) 010-0000" becomes "15550100000".
                    String phoneNumber = tm.getLine1Number();
                    if (phoneNumber != null && phoneNumber.length() > 0) {
                        // 전화번호 형식정돈
                        phoneNumber = phoneNumber.replaceAll("[^0-9]", "");
                        Map<?, ?> params = ComicoUtils.makeMap("command", "fillPhoneNumber", "phoneNumber", phoneNumber);
                        runCommand(params);
                    }

                }
            } else if (action.equalsIgnoreCase("sendToKatalk")) {
                // 카카오톡으로 메시지 전달
                FriendStore.recordInvite(url, context);
            }
        }

        protected void processSsadCommand(String url) {
            Uri addr = Uri.parse(url);
            String action = getQueryParam(addr, "action");
            if (action.equalsIgnoreCase("checkInstalledApps")) {

                // Each comma-separated entry is checked in lower case against the installed set
                // and answered with its own ssad_command call that keeps the entry's original
                // case. An empty appInfo still produces one reply, for "".
                String localAppSet = getQueryParam(addr, "appInfo");
                String apps[] = localAppSet.split(",");

                HashSet<String> installedApps = ComicoUtils.getInstalledApps(context);
                for (String localApp: apps) {
                    String isInstalled = installedApps.contains(localApp.toLowerCase()) ? "YES" : "NO";
                    Map<?, ?> params = ComicoUtils.makeMap("command", "responseRunInfo", "runInfo", localApp, "available", isInstalled);
                    String resp = ComicoUtils.toJson(params).toString();
                    runJavascript(String.format("ssad_command(%s)", resp) );
                }
            } else if (action.equalsIgnoreCase("click")) {
                // 외부링크로 이동
                String link = getQueryParam(addr, "link");

                // The current URL is saved through MainFrame, when an instance exists, before the
                // external link takes the user out of the app.
                MainFrame mainFrame = MainFrame.getInstance();
                if ( mainFrame != null )
                    mainFrame.saveCurrentUrl(true);

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                listener.getActivity().startActivity(intent);

            } else if (action.equalsIgnoreCase("run")) {
                // 앱 실행하기
                String appInfo = getQueryParam(addr, "runinfo");

                // The app is started only when a MainFrame instance exists; otherwise the command
                // does nothing.
                MainFrame mainFrame = MainFrame.getInstance();
                if ( mainFrame != null )
                    AppLauncher.runApp(appInfo);

            }
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            Log.d(TAG, "onPageFinished url: " + url);
            if ( Build.VERSION.SDK_INT >= 21 ) {
                CookieManager.getInstance().flush();
            } else {
                CookieSyncManager.getInstance().sync();
            }

            // onReceivedError clears loading before the failed page finishes, so in that case the
            // failure layout stays visible; a successful load hides it.
            if (loading) {
                loading = false;
                setLoadingFailPageVisible(false);
            }

            // Finishes a history clear requested by loadUrl; the flag is reset after every page,
            // whether it was set or not.
            if (pendingClearHistory) {
                view.clearHistory();
                if (listener != null) listener.onHistoryChanged(false);
            }
            pendingClearHistory = false;

            setLoadingNowPageVisible(false);

	        // Reports that a back entry exists after any page that leaves one.
	        if (listener != null && webView.canGoBack())
		        listener.onHistoryChanged(true);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            Log.d(TAG, "onPageStarted url: " + url + " " + favicon);
            // Shows the loading layout for every page start, including navigations that did not
            // come through loadUrl.
            setLoadingNowPageVisible(true);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            Log.i(TAG, "onReceivedError ercode:" + errorCode + " des:" + description + " failUrl:" + failingUrl + " weburl:" + view.getUrl());
            // Clearing loading here makes onPageFinished leave the failure layout shown for this
            // load.
            loading = false;
            setLoadingFailPageVisible(true);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            long now = System.currentTimeMillis();
            // 같은 URL이 2초 안에 다시 오면 명령으로 처리하지 않는다.
            boolean process = !(url.equalsIgnoreCase(lastUrl) && now < lastUrlTime + 2000);
            lastUrlTime = now;
            lastUrl = url;

            if (!process) {
                loadUrl(url, false);

            }  else {
                Log.i(TAG, "urlLoading: " + url);
                // Command schemes go to their handlers, store and payment schemes go to an
                // external activity (failures such as no handler are ignored), and all other URLs
                // are loaded here with the extra headers.
                if (url.startsWith("comico://")) {
                    processComicoCommand(url);

                } else if (url.startsWith("ssad://")) {
                    processSsadCommand(url);

                } else if (url.startsWith("event://")) {
                    processEventCommand(url);

                } else if (url.startsWith("market://") || url.startsWith("ispmobile://")) {

                    try {
                        if (listener.getActivity() != null) {
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            i.setData(Uri.parse(url));
                            listener.getActivity().startActivity(i);
                        }
                    }
                    catch(Exception e) {
                        // 실행할 수 없는 경우는 무시한다.
                    }
                } else {
                    loadUrl(url, false);
                }
            }

            if ( Build.VERSION.SDK_INT >= 21 ) {
                CookieManager.getInstance().flush();
            } else {
                CookieSyncManager.getInstance().sync();
            }
            // Always true, so the WebView never loads a URL by itself and every load goes through
            // the code above.
            return (true);
        }
    }

    public ComicoWebView(Context context) {
        super(context);
        init(context);
    }
    /**
     * Constructor used when the view is inflated from XML.
     */
    public ComicoWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

	/**
	 * Sends a HEAD request and returns true only for HTTP 200; any exception gives false. It
	 * blocks on the network, so Android requires it to be called off the main thread.
	 */
	public static boolean isUrlReachable(String url) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod("HEAD");
			boolean isOK = (connection.getResponseCode() == HttpURLConnection.HTTP_OK);
			connection.disconnect();
			return isOK;
		} catch (Exception e) {
			return false;
		}
	}

    /**
     * Keeps stored records whose extra data exists and is not marked confirmed, in the order
     * getStoredRecords returns them; records without extra data are skipped. restoreNext and
     * restoreCallback index into this list, so both rely on that order.
     */
    public static ArrayList<PurchaseRecord> getRestoreHistory() {
        // 아직 확인되지 않은 과금내역만 뽑아낸다.
        ArrayList<PurchaseRecord> recs2 = new ArrayList<PurchaseRecord>();

        for (PurchaseRecord rec: PurchaseManager.getInstance().getStoredRecords()) {
            JSONObject etc = PurchaseManager.getEtcData(rec.purchaseData);
            if (etc == null) continue;
            if (etc.optBoolean("confirmed", false)) continue;
            recs2.add(rec);
        }

        return recs2;
    }

    public void stopLoading() {
        webView.stopLoading();
    }

    /**
     * Inflates the layout, finds the WebView and failure layout, and configures the WebView; the
     * client and headers set here are what make command handling and loadUrl work.
     */
    protected void init(Context context) {
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View left = inflater.inflate(R.layout.comicowebview, this, false);
        addView(left);

        webView = (WebView)findViewById(R.id.webview);
        webView.setBackgroundColor(0xff000000);
        loadingFailLayout = (RelativeLayout) findViewById(R.id.layout_loading_fail);

        this.context = context;
        handler = new Handler();
        // These headers are sent with every loadUrl call, but not with navigations that the
        // WebView handles without going through loadUrl.
        extraHeaders.put("X-ComicoAgent", AppConfig.gutsName);
	    extraHeaders.put("X-ComicoAgentVersion", AppConfig.versionName);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new ComicoWebViewClient());

        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);

        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setSupportMultipleWindows(true);


        webView.setVerticalFadingEdgeEnabled(false);
        webView.setHorizontalFadingEdgeEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);

        webView.setMapTrackballToArrowKeys(false);
        webView.requestFocus(View.FOCUS_DOWN);
        // Requests focus on touch down and up so that the page's input fields can get the
        // keyboard; returning false lets the WebView still handle the touch.
        webView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                        break;
                }
                return false;
            }
        });

        webView.setBackgroundColor(0xff444444);
        // Only logs window creation and JS alerts and then uses the default handling.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                LogUtil2.logDebug("chrome", "onCreateWindow");
                return(super.onCreateWindow(view, isDialog, isUserGesture, resultMsg));
            }
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                LogUtil2.logDebug("chrome", "onJsAlert");
                return( super.onJsAlert(view, url, message, result) );
            }

        });

        // The retry button inside the failure layout reloads the current page through retry.
        findViewById(R.id.btn_retry).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                retry();
            }
        });

        // My Comic 버튼
        View btnMyComic = findViewById(R.id.btn_mycomic);
        // The My Comic button is optional in the layout; clicks reach the listener only if one is
        // set.
        if (btnMyComic != null)
            btnMyComic.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onMyComicClick();
                }
            });
    }

    /**
     * Goes straight to WebView.loadUrl with a javascript: URL, so it neither shows the loading
     * overlay nor sends the extra headers.
     */
    public void runJavascript(String command) {
        webView.loadUrl("javascript:" + command);
    }

    /**
     * With clearHistory, history is cleared and the listener told there is none before the load,
     * and pendingClearHistory finishes the clear once the page arrives. Every call sets loading
     * and shows the loading layout.
     */
    public void loadUrl(String url, boolean clearHistory) {
        if (clearHistory) {
            webView.clearHistory();
            if (listener != null) listener.onHistoryChanged(false);

            pendingClearHistory = true;
        }
        loading = true;
        setLoadingNowPageVisible(loading);

        // 현재 페이지와 같은 URL이면 현재 URL로 다시 로드한다.
        if (!ComicoUtils.isEmpty(url) && url.equals(webView.getUrl()) ) {
            url = webView.getUrl();
        }
        // The agent headers go with this request.
        webView.loadUrl(url, extraHeaders);
    }

    /**
     * The page must define a global runCommand function; the map is sent as its one JSON argument,
     * for example runCommand({"command":"refreshContactList"}).
     */
    public void runCommand(Map<?, ?> params) {
        String cmd = "runCommand(" + ComicoUtils.toJson(params).toString() + ")";
        Log.d("executeComicoJSFunction", cmd);
        runJavascript(cmd);
    }

    /**
     * Destroys the WebView if the view is collected without destroyWebView having been called.
     */
    @Override
	protected void finalize() throws Throwable {
        destroyWebView();
		super.finalize();
	}

    /**
     * Leaves webView null on every path, including when destroy throws; any later call that uses
     * the page fails.
     */
    public synchronized void destroyWebView() {
    	try {
    		if (webView != null) {
        		webView.destroy();
        		webView = null;
        	}
        } catch (Exception e) {
        	webView = null;
        } finally  {
        	webView = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        LogUtil2.logInfo("ComicoWebView", "onDetachedFromWindow()");
        InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(getWindowToken(), 0);
        super.onDetachedFromWindow();
    }

    /**
     * Returns what WebView.getUrl gives, which is null before any page has loaded.
     */
    public String getCurrentUrl() {
        return webView.getUrl();
    }

    /**
     * The URL is taken before goBack because going back changes it; the same URL is then loaded
     * again without clearing history.
     */
    public void retry() {
        loading = true;
        setLoadingNowPageVisible(loading);

        String href = webView.getUrl();
		webView.goBack();

		loadUrl(href, false);
    }

    public void setComicoWebViewListener(ComicoWebViewListener listener) {
        this.listener = listener;
    }

    public void setLoadingFailPageVisible(boolean showed) {
        if (showed) {
            loadingFailLayout.setVisibility(VISIBLE);
        } else {
            loadingFailLayout.setVisibility(GONE);
        }
    }

    /**
     * The loading layout is looked up by id on every call instead of being kept in a field.
     */
    public void setLoadingNowPageVisible(boolean showed) {
        if (showed)
            findViewById(R.id.layout_loading_now).setVisibility(VISIBLE);
        else
            findViewById(R.id.layout_loading_now).setVisibility(GONE);
    }

    /**
     * Any earlier dialog is dismissed first; this one cannot be cancelled, so the user cannot
     * close it while a restore chain is running.
     */
    void showProgress(String title) {
        dismissProgress();
        progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(title);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();
    }
    void dismissProgress() {
        if (progressDialog != null) progressDialog.dismiss();
        progressDialog = null;
    }
    /**
     * The history is copied before going back, so its current index is the position before the
     * move. An index of 1 or less means the user ends at the first entry; for example, index 1 of
     * size 2 goes back to 0 and the listener is told there is no history.
     */
    public void goBack() {
        WebBackForwardList history = webView.copyBackForwardList();
        Log.d("btn_back", "historySize : " + history.getCurrentIndex() + " " + history.getSize());

        if (webView.canGoBack())
            webView.goBack();
        else
            webView.stopLoading();

        if (history.getCurrentIndex() <= 1 && listener != null)
            listener.onHistoryChanged(false);
    }

    /**
     * Marks the first stored record whose orderId equals tid as confirmed in its extra data and
     * saves it again through addStoredRecord; a record that is already confirmed is left
     * unchanged, and the loop stops at the first match.
     */
    void markRestoreConfirmed(String tid) {
        for (PurchaseManager.PurchaseRecord rec: PurchaseManager.getInstance().getStoredRecords()) {
            if (!tid.equals(rec.orderId)) continue;
            JSONObject purchaseObj = PurchaseManager.getEtcData(rec.purchaseData);
            if (!purchaseObj.optBoolean("confirmed", false)) {
                try {
                    purchaseObj.put("confirmed", true);
                } catch (Exception e) {
                }
                rec.purchaseData = PurchaseManager.withEtcData(rec.purchaseData, purchaseObj);
                PurchaseManager.getInstance().addStoredRecord(rec);
            }
            break;
        }
    }

    /**
     * The list is rebuilt on every step because confirmed records leave it. For example, with
     * three unconfirmed records, if the first succeeds it is confirmed and index 0 now points at
     * the old second record; if it fails, restoreIndex becomes 1. The chain ends when the index
     * reaches the list size.
     */
    void restoreNext() {
        ArrayList<PurchaseRecord> records = getRestoreHistory();

        if (restoreIndex < records.size()) {
            PurchaseRecord rec = records.get(restoreIndex);

            FileDownloadTask dt = new FileDownloadTask();
            JSONObject etc = PurchaseManager.getEtcData(rec.purchaseData);
            String cid = etc.optString("cid");

            // Sends the product id, order id and the cid stored with the purchase, with pid left
            // empty.
            String url = String.format("%s?iap_id=%s&tid=%s&cid=%s&pid=", AppConfig.getRestoreUrl(), rec.productId, rec.orderId, cid );
            LogUtil2.logInfo(TAG, "restore:Url - " + url);
            dt.configure(url, 5000, 5000);

            dt.setListener(restoreCallback);
            restoreCount++;
            dt.executeOnExecutor(ExecutorHolder.getExecutor(), new Long[0]);
        } else {
            // A positive restoredAmount shows the credited total and reloads the page; otherwise
            // the message depends on whether any unconfirmed records still remain.
            dismissProgress();
            // 모든 기록의 확인이 끝났다.
            if (restoredAmount > 0) {

                new AlertDialog.Builder(context)
                        .setTitle(ComicoUtils.getString(R.string.notice))
                        .setMessage(String.format(ComicoUtils.getString(R.string.restore_result), restoredAmount))
                        .setPositiveButton(ComicoUtils.getString(R.string.confirm), null)
                        .show();

                retry();
            } else {

                String msg = ComicoUtils.getString(R.string.payment_failed_exist);
                if (records.size() > 0)
                    msg = ComicoUtils.getString(R.string.payment_failed_exist_onemore);

                new AlertDialog.Builder(context)
                        .setTitle(ComicoUtils.getString(R.string.notice))
                        .setMessage(msg)
                        .setPositiveButton(ComicoUtils.getString(R.string.confirm), null)
                        .show();
            }
        }
    }

    /**
     * Runs once per restore request. An HTTP failure skips the record, and a parsed reply with
     * succ or failCode alreadyUsedTransaction confirms it. A reply that cannot be parsed posts
     * nothing, so restoreNext is not called again from here.
     */
    FileDownloadTask.DownloadListener restoreCallback = new FileDownloadTask.DownloadListener() {
        @Override
        public void onFinished(FileDownloadTask task, int httpCode, Boolean success, Boolean timedOut) {

            if (!success || httpCode != HttpURLConnection.HTTP_OK) {
                LogUtil2.logInfo(TAG, "onRecvChargeResult http failed. httpCode = " + httpCode + " timeout:" + timedOut);
                restoreIndex++;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        restoreNext();
                    }
                });
            } else {
                String resultData = task.getDataAsString();

                LogUtil2.logInfo(TAG, "onRecvChargeResult = " + resultData);
                try {
                    JSONObject json = new JSONObject(resultData);
                    boolean done = false;
                    boolean ok = json.optBoolean("succ", false);
                    if (ok) {
                        // 성공했으니 바로 완료로 없애주자
                        int add = json.getInt("add");
                        // Only a positive add counts toward restoredAmount; a success with add of
                        // 0 still confirms the record.
                        if (add > 0) restoredAmount += add;

                        done = true;
                    } else {
                        // 이미 사용된 거래도 완료로 처리한다.
                        String fail = json.optString("failCode", "");
                        if (fail.equalsIgnoreCase("alreadyUsedTransaction")) {
                            done = true;
                        }
                    }

                    if (done) {
                        // 웹서버가 받았으니 더이상 해당 purchaserecord를 확인할 필요가 없다.
                        ArrayList<PurchaseRecord> records = getRestoreHistory();
                        // restoreIndex still points at the record just sent, because nothing has
                        // confirmed it since the request, so this marks the right order id.
                        PurchaseManager.PurchaseRecord rec = records.get(restoreIndex);
                        markRestoreConfirmed(rec.orderId);
                    } else {
                        // 실패한 경우는 다음 기록으로 넘어간다.
                        restoreIndex++;
                    }

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            restoreNext();
                        }
                    });

                } catch (Exception e) {
                    LogUtil2.logErrorWithThrowable(TAG, "onRecvChargeResult parsing error", e);
                }
            }
        }
    };
}

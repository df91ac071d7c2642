/*
 * Keeps the user's purchased book list, hidden bookset ids and point balance in one shared
 * instance built by init, which first loads the list and hidden ids saved in KeyValueStore.
 * syncMyComicsList and syncMyBalance refresh the list and balance with one server request each at
 * a time, then notify weakly held listeners. Opening a book goes from downloadAndRead through
 * downloadAndReadBook and downloadBookEntry into enqueueDownload. That queues the book's package
 * download, and processQueue attaches only the queue's head task to DownloadManager. queueListener
 * then opens the viewer once the package is readable, requeues on a size mismatch and deletes
 * other packages when storage runs out.
 */
package kr.co.sysavan.comico.control;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

import kr.co.sysavan.android_npk.NPK;
import kr.co.sysavan.comico.ActivityRegistry;
import kr.co.sysavan.comico.AppConfig;
import kr.co.sysavan.comico.ComicoUtils;
import kr.co.sysavan.comico.R;
import kr.co.sysavan.comico.control.DownloadManager.FileInfo;
import kr.co.sysavan.comico.control.DownloadTask.TaskResult;
import kr.co.sysavan.comico.control.DownloadTask.TaskState;
import kr.co.sysavan.comico.model.Book;
import kr.co.sysavan.comico.model.Bookset;
import kr.co.sysavan.comico.model.BooksetList;
import kr.co.sysavan.comico.model.KeyValueStore;
import kr.co.sysavan.comico.model.PointBalance;
import kr.co.sysavan.comico.ui.MainFrame;
import kr.co.sysavan.comico.widget.WeakSet;
import kr.co.sysavan.halib.BitmapPool;
import kr.co.sysavan.sspatcher.LogUtil2;
import kr.co.sysavan.sspatcher.WebLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookManager {
    /**
     * Log tag used by every LogUtil2 call in this class.
     */
    static final String TAG = "BookManager";
    /**
     * KeyValueStore key holding the raw sync response JSON; syncMyComicsList writes it and
     * loadMyComicsListFromDb reads it back.
     */
    static final String MY_COMICS_DATA_KEY = "mycomicsdata";
    /**
     * Prefix of the per-book last-read keys built in saveLastReadCutNo, hasLastReadCutNo and
     * getLastReadCutNo.
     */
    static final String LAST_READ_CUT_NO_KEY = "lastreadcutno";
    /**
     * KeyValueStore key holding hiddenBookIds as a JSON array of strings.
     */
    static final String HIDE_BOOK_ID_KEY = "hidebookid";
    
    /**
     * Null until init runs, so getInstance returns null before then.
     */
    static BookManager instance = null;
    /**
     * Set only when the user taps yes on the mobile-network prompt in downloadAndRead; being
     * static, it suppresses that prompt for the rest of the process.
     */
    static boolean mobileWarningShown = false;

    public enum SyncResult {
        Success, NetworkError, NeedLogin, UnknownError
    }

    /**
     * One queue entry per book id, because enqueueDownload reuses an existing entry for the same
     * id instead of adding a second one.
     */
    public class DownloadItem {
        public DownloadTask downloadTask = null;
        public Book bookEntry = null;
        /**
         * When true, queueListener opens the viewer as soon as the package becomes readable.
         */
        public boolean foreground = false;
        /**
         * Set once the viewer has been opened for this entry, so later progress callbacks do not
         * open it again.
         */
        public boolean warned = false;
        /**
         * Starts empty and is replaced on every enqueueDownload call, so the viewer opens on the
         * most recent caller's activity.
         */
        public WeakReference<Activity> activityRef = new WeakReference<Activity>(null);
        public WeakSet<DownloadManager.DownloadListener> listeners = new WeakSet<DownloadManager.DownloadListener>(); 
        /**
         * Passed to startComicViewer, where true pauses the manager and finishes the calling
         * activity.
         */
        public boolean keepAlive = false;
    }

    public interface BalanceListener {
        void onBalanceChanged();
    }

    public interface MyComicsSyncListener {
        void onMyComicsSync(SyncResult result);
    }

    /**
     * Replaced as a whole on each successful load; bookSetsById is rebuilt from it at the same
     * moment.
     */
    protected BooksetList bookSets = new BooksetList();
    /**
     * Holds bookset ids as strings; unhideBookId receives booksetId + "", so ids must be stored in
     * that decimal form to match.
     */
    protected HashSet<String> hiddenBookIds = new HashSet<String>();

    /**
     * Stays null until the first balance response parses, and keeps the previous value when a
     * later one fails.
     */
    protected PointBalance balance = null;

    protected HashMap<String, Bookset> bookSetsById = new HashMap<String, Bookset>();

    /**
     * Non-null while a sync request is in flight, which makes syncMyComicsList reject a second
     * call; its listener clears it after notifying.
     */
    protected FileDownloadTask myComicsSyncRequest = null;
    protected FileDownloadTask balanceRequest = null;

    protected WeakSet<MyComicsSyncListener> myComicsSyncListeners = new WeakSet<MyComicsSyncListener>();
    protected WeakSet<BalanceListener> balanceListeners = new WeakSet<BalanceListener>();
    
    /**
     * Set by startComicViewer and cleared by onBookEntryRemoved when the removed book is the one
     * being read.
     */
    protected Book currentBookEntry = null;

    /**
     * Shared spinner from downloadBookEntry; queueListener and startComicViewer dismiss it and
     * null it out.
     */
    protected ProgressDialog progressDialog = null;

    Context context = null;
    int retryCount = 0;

    DownloadManager.DownloadListener downloadListener = null;
    
    /**
     * Only the head item is attached to DownloadManager by processQueue; entries leave on Ok,
     * DifferentFileSize, cancelDownload and cancelAllDownloads.
     */
    LinkedList<DownloadItem> downloadQueue = new LinkedList<DownloadItem>();

    /**
     * Given to every task created in enqueueDownload; each callback maps the task back to its
     * queue entry by identity.
     */
    DownloadManager.DownloadListener queueListener = new DownloadManager.DownloadListener() {

        @Override
        public void onProgress(DownloadTask task, String key, String path,
                TaskState state, int received, int maxSize) {
            // Callbacks for tasks whose entry is no longer queued are dropped, and their item
            // listeners are not called.
            DownloadItem item = findDownloadItemByTask(task);
            if (item != null) {
                // Readiness is checked on every progress callback until the viewer has been opened
                // for a foreground entry.
                if (item.foreground && !item.warned) {
                    boolean isNpkReady = isNpkReady(item.bookEntry.projectId, item.bookEntry.packageId, path);
                    // Guards on maxSize and received skip callbacks before any size is known. A
                    // package fully received yet not readable is logged as warning_npk and still
                    // treated as ready, so the user is not left waiting.
                    if (!isNpkReady && maxSize > 0 && received > 0) {
                        if (received == maxSize) {
                            isNpkReady = true;
                            try {
                                JSONObject jso = new JSONObject();
                                jso.put("event", "warning_npk");
                                jso.put("time", WebLog.getTimestamp());
                                jso.put("title", item.bookEntry.title);
                                jso.put("book_no", item.bookEntry.bookNo);
                                jso.put("book_id", item.bookEntry.id);
                                jso.put("bookset_name", item.bookEntry.booksetName);
                                jso.put("bookset_id", item.bookEntry.booksetId);
                                jso.put("project_id", item.bookEntry.projectId);
                                jso.put("package_id", item.bookEntry.packageId);
                                jso.put("reason", "ready_to_read_failed");
                                WebLog.getInstance().enqueueLog(jso.toString());
                                isNpkReady = true;
                            } catch (Exception e) {
                            }
                        }
                    }
                    
                    // The viewer can open mid-download, as soon as isNpkReady finds enough
                    // entries; the download keeps running behind it.
                    if (isNpkReady) {
                        // book.xml 과 cover 가 다운로드 되었을 때 바로 열기
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }

                        // Marked before the activity check, so a collected activity also stops
                        // further open attempts for this entry.
                        item.warned = true;
                        Activity activity = item.activityRef.get();
                        if (activity == null) {
                            LogUtil2.logError(TAG, "Activity is removed???????");
                        } else {
                            // The activity may already be collected, so the viewer is started
                            // only while it is still alive.
                            startComicViewer(activity, item.bookEntry, item.keepAlive);
                        }
                    }
                }
                
                // Progress is forwarded to the item's listeners whether or not the viewer opened.
                for (DownloadManager.DownloadListener listener : item.listeners.toHashSet()) {
                    listener.onProgress(task, key, path, state, received, maxSize);
                }
            }
        }
 
        @Override
        public void onFinished(DownloadTask task, String key, String localPath, TaskResult result) {
            // Entries already removed from the queue, for example by cancelDownload, end here
            // without notifying anyone.
            DownloadItem item = findDownloadItemByTask(task);
            if (item == null) {
                return;
            }
            
            // Any finish result, success or failure, dismisses the shared spinner.
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            // Listeners hear the result only while showError is true; the DifferentFileSize path
            // and a successful storage cleanup clear it.
            boolean showError = true;
            if (result == TaskResult.Ok) {
                // Removal has to come before processQueue, which looks at getFirst; otherwise the
                // finished task would be Done, get reset and run again.
                downloadQueue.remove(item);  // must be first
                processQueue();
            } else if (result == TaskResult.Canceled) {
            } else if (result == TaskResult.DifferentFileSize) {
                LogUtil2.logInfo(TAG, "File size is different. so redownload book after deleting");
                // The mismatched file is deleted so the replacement download starts from nothing.
                DownloadManager.getInstance().getFileInfo(key).deleteFile();
                // Removing the old entry first makes enqueueDownload build a new entry and task
                // instead of finding this one by book id.
                downloadQueue.remove(item);
                // Requeued with highPriority true, so the new entry goes to the head and runs
                // next; the old entry's listeners move to it.
                DownloadItem newItem = enqueueDownload(item.activityRef.get(), item.bookEntry, null, true, item.foreground, item.keepAlive);
                for (DownloadManager.DownloadListener listener : item.listeners.toHashSet()) {
                    newItem.listeners.add(listener);
                }
                showError = false;
            } else if (result == TaskResult.ConnectionFailed) {
                // nothing
            } else if (result == TaskResult.UnknownFailed) {
            } else if (result == TaskResult.StorageFailed) {
                // Number of bytes the task reported as missing from storage.
                int needSize = task.getShortfall();
                LogUtil2.logInfo(TAG, "Storage is full. delete prev files. needSize = " + needSize);
                // Bookset ids of every queued entry, including the failed one, are spared from the
                // deletion below.
                HashSet<Integer> exceptionBooksetSet = new HashSet<Integer>();
                for (DownloadItem i : downloadQueue) {
                    exceptionBooksetSet.add(i.bookEntry.booksetId);
                }
                
                Iterator<Integer> it = exceptionBooksetSet.iterator();
                while ( it.hasNext() ) {
                    LogUtil2.logInfo(TAG, " - booksetid : " + it.next());
                }
                
                // Candidates are files tagged type npk with a booksetid outside the spared set;
                // tags that do not parse or lack type are skipped by the catch.
                ArrayList<FileInfo> removeFiles = new ArrayList<FileInfo>();
                ArrayList<FileInfo> fileInfos = DownloadManager.getInstance().getFileInfos();
                for (FileInfo fileInfo : fileInfos) {
                    if (fileInfo.tag != null) {
                        try {
                            JSONObject jso = new JSONObject(fileInfo.tag);
                            if (jso.getString("type").equals("npk") &&
                                    jso.has("booksetid") && !exceptionBooksetSet.contains(jso.getInt("booksetid"))) 
                            {
                                removeFiles.add(fileInfo);
                                LogUtil2.logDebug(TAG,"deleteList : " + fileInfo.localPath);
                            }
                        } catch (Exception e) {
                        }
                    }
                }
                // Deletion stops once enough space is freed. With needSize 100 and files of 60 and
                // 50, needSize drops to 40, then to -10, and the loop breaks.
                for (FileInfo rf : removeFiles) {
                    long fileSize = rf.getFileSize();
                    rf.deleteFile();
                    // A file counts toward the freed space only if its size reads 0 after
                    // deleteFile(); a delete that left the file in place does not lower needSize.
                    if (rf.getFileSize() == 0) {  // 삭제되잇으면.. 
                        needSize -= fileSize;
                    }
                    if (needSize <= 0) {
                        break;
                    }
                }
                // The failed entry is still at the head, so processQueue resets its Done task and
                // attaches it again when enough space was freed.
                if (needSize > 0) {
                    // 삭제할 파일 없음
                    showError = true;
                } else {
                    // ok
                    processQueue();
                    showError = false;
                }
            }

            // With showError false the listeners never see the failure, and the retry carries on
            // silently.
            if (showError) {
                for (DownloadManager.DownloadListener listener : item.listeners.toHashSet()) {
                    listener.onFinished(task, key, localPath, result);
                }
            }
        }
    };

    /**
     * Reuses the queued entry for the book if one exists; otherwise it creates a task through
     * DownloadManager.download and appends a new entry. Then it updates the entry's flags, moves
     * it to the head when highPriority is set, and calls processQueue.
     */
    private DownloadItem enqueueDownload(final Activity activity, Book bookEntry, DownloadManager.DownloadListener listener,
            boolean highPriority, boolean foreground, boolean keepAlive) {
        DownloadItem item = findDownloadItemByBookId(bookEntry.id);
        if (item == null) {
            FileInfo fileInfo = DownloadManager.getInstance().getFileInfo(bookEntry.npk.localPath);
            // An existing file record's filePath is reused so the download lands where the earlier
            // file was; otherwise StoragePaths builds the path.
            String localPath = (fileInfo == null) ? StoragePaths.getFilesPath(bookEntry.npk.localPath) : fileInfo.filePath;
            // The JSON tag is read back later: booksetid lets storage cleanup spare queued books,
            // and volatile, taken from dailyComic, marks the file for removeVolatileFiles.
            DownloadTask task = DownloadManager.getInstance().download(bookEntry.npk.url, 
                    bookEntry.npk.localPath,
                    localPath, 
                    true, 
                    queueListener, 
                    5,
                    false,
                    ComicoUtils.toJson(ComicoUtils.makeMap(
                            "type", "npk", 
                            "booksetid", bookEntry.booksetId,
                            "volatile", bookEntry.dailyComic)).toString());

            item = new DownloadItem();
            item.bookEntry = bookEntry;
            item.downloadTask = task;

            downloadQueue.addLast(item);

            // Deletes every other volatile package and keeps only this book's, so at most the
            // newest one is kept while this code runs.
            removeVolatileFiles(bookEntry.npk.localPath);
        }

        item.foreground  = foreground;
        // A null listener is allowed and leaves the listener set unchanged; listeners from earlier
        // calls stay registered.
        if (listener != null) {
            item.listeners.add(listener);
        }
        item.activityRef = new WeakReference<Activity>(activity);
        item.keepAlive = keepAlive;

        if (highPriority) {
            // When the entry is already at the head, nothing is cancelled.
            if (!downloadQueue.isEmpty() && downloadQueue.getFirst() != item) {
                // The old head's task is cancelled but stays queued, just behind this entry after
                // the move.
                cancelFirstDownload();
                downloadQueue.remove(item);
                downloadQueue.addFirst(item);
            }
        }

        processQueue();
        return item;
    }

    public static BookManager getInstance() {
        return instance;
    }

    /**
     * Throws IllegalStateException when bookEntry or its npk is null. A foreground call cancels
     * other foreground downloads, then either opens a valid local copy directly or shows a spinner
     * and queues the download.
     */
    private void downloadBookEntry(final Activity activity, Book bookEntry, final boolean background, 
            DownloadManager.DownloadListener listener,
            boolean keepAlive)
    {
        LogUtil2.logInfo(TAG, "downloadAndReadBook_Step2");
        if (bookEntry == null || bookEntry.npk == null) {
            throw new IllegalStateException("bookEntry should be not null");
        }

        // Opening or downloading a book brings its bookset back into view.
        unhideBookId(bookEntry.booksetId + "");

        // A book already queued is only re-enqueued; for a foreground call this moves it to the
        // head and sets foreground, so the viewer opens once it is ready.
        DownloadItem currentItem = findDownloadItemByBookId(bookEntry.id);
        if (currentItem != null) {
            // 이미 다운로드 중인 경우
            enqueueDownload(activity, bookEntry, listener, !background, background ? false : true, keepAlive);
        } else {
            // Only one foreground download is kept; earlier ones are cancelled without restarting
            // the queue, since enqueueDownload calls processQueue later.
            if (!background) {
                // 포그라운드
                ArrayList<Book> entriesToRemove = new ArrayList<Book>();
                for (DownloadItem item : downloadQueue) {
                    if (item.foreground) {
                        entriesToRemove.add(item.bookEntry);
                    }
                }
                for (Book be : entriesToRemove) {
                    LogUtil2.logError(TAG, "maybe bug......");
                    cancelDownload(be, false);
                }
            }

            boolean needDownload = false;
            DownloadManager.FileInfo fileInfo = DownloadManager.getInstance().getFileInfo(bookEntry.npk.localPath);
            // A local file is reused only when its stored checksum is non-empty and equals the
            // book's md5. A record with a mismatched checksum has its file deleted, while one with
            // an empty checksum is left in place but still downloaded again.
            if (fileInfo != null && !ComicoUtils.isEmpty(fileInfo.checksum) && fileInfo.checksum.equals(bookEntry.npk.md5) ) {
                needDownload = false;
            } else {
                if (fileInfo != null && !ComicoUtils.isEmpty(fileInfo.checksum)) {
                    fileInfo.deleteFile();
                }
                needDownload = true;
            }

            if (!needDownload) {
                // 이미 로컬에 파일이 다운로드 되어있는 경우
                if (!background) {
                    startComicViewer(activity, bookEntry, keepAlive);
                }
            } else {
                // 다운로드가 필요한 경우.
                if (!background) {
                    // The previous spinner is dismissed before the field is replaced, so it is not
                    // left on screen.
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    // 다운로드 프로그래스 띄운다.
                    progressDialog = new ProgressDialog(activity);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setCancelable(false);
                    // Back and search are consumed, so the spinner closes only when queueListener
                    // or startComicViewer dismisses it.
                    progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            // 북매니저 리스너에서 처리함.
                            return (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_SEARCH);
                        }
                    });
                    progressDialog.setMessage(ComicoUtils.getString(R.string.wait_download));
                    progressDialog.show();
                }

                enqueueDownload(activity, bookEntry, listener, !background, background ? false : true, keepAlive);
            }
        }
    }

    /**
     * Must run before any getInstance caller; the saved list and hidden ids are loaded at once,
     * without waiting for a server sync.
     */
    public static void init(Context context) {
        instance = new BookManager();
        instance.context = context;
        instance.loadMyComicsListFromDb();
        instance.loadHiddenBookIds();
    }
    
    /**
     * Returns false, and leaves the lists as they were, when the response has no bookset array or
     * that array fails to parse into a BooksetList.
     */
    private boolean loadBookSetsFromJson(JSONObject jso) {
        try {
            LogUtil2.logDebug(TAG, "loadMyComicsListFromJson : " + jso.toString());
            bookSets = new BooksetList(jso.getJSONArray("bookset")); 
            bookSetsById.clear();
            for (Bookset bookset : bookSets) {
                bookSetsById.put(bookset.getIdString(), bookset);
            }
            // Runs after bookSetsById is rebuilt because updateBookSetSizes walks that map.
            updateBookSetSizes();
            LogUtil2.logDebug(TAG, "loading mycomics list is completed");
            return true;
        } catch (Exception e) {
            LogUtil2.logErrorWithThrowable(TAG, "loadMyComicsListFromJson parsing error", e);
            return false;
        }
    }

    // book.purchased 가 있는 경우만 리턴함.
    public Book findBookEntry(int bookId) {
        // Linear scan over every bookset; a book that is not purchased gives null, which makes
        // downloadAndReadBook fetch its info from the server.
        for (Bookset myComicsEntry : bookSetsById.values()) {
            for (Book entry : myComicsEntry.books) {
                if (entry.id == bookId && entry.purchased) {
                    return entry;
                }
            }
        }
        return null;
    }

    /**
     * Looks up by the same string getIdString produced when the map was built.
     */
    public Bookset getBookSet(String booksetId) {
        return bookSetsById.get(booksetId);
    }
    
    /**
     * Matches by reference, not by any task key.
     */
    DownloadItem findDownloadItemByTask(DownloadTask task) {
        for (DownloadItem item : downloadQueue) {
            if (item.downloadTask == task) {
                return item;
            }
        }
        return null;
    }
    
    public void saveLastReadCutNo(int bookId, int cutNo) {
        // For book 42 the key is lastreadcutno-0000042, zero-padded to seven digits.
        String key = String.format("%s-%07d", LAST_READ_CUT_NO_KEY, bookId);
        KeyValueStore.getInstance().putValue(key, String.valueOf(cutNo));
    }

    public void downloadAndRead(Activity activity, int bookId, boolean background, DownloadManager.DownloadListener listener, boolean keepAlive) {
        // All four conditions must hold for the prompt to appear; choosing no closes the dialog
        // and starts nothing.
        if (AppConfig.debugMode &&
                ComicoUtils.getNetworkType(activity) != ConnectivityManager.TYPE_WIFI &&  // mobile 이면서
                downloadQueue.isEmpty() &&   // 다운로드 작업이 없는 상태에서
                !mobileWarningShown) {    // 앱사용 중 최초로 발생하는 것이면
            new AlertDialog.Builder(activity)
            .setTitle(R.string.connected_3g)
            .setMessage(R.string.download_using_3g)
            .setPositiveButton(ComicoUtils.getString(R.string.yes), new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mobileWarningShown = true;
                    // Only a yes answer marks the warning as shown and proceeds.
                    downloadAndReadBook(activity, bookId, background, listener, keepAlive);
                }
            })
            .setNegativeButton(ComicoUtils.getString(R.string.no), null)
            .show();
        } else {
            downloadAndReadBook(activity, bookId, background, listener, keepAlive);
        }
    }

    /**
     * Dismisses the spinner and recycles every pooled bitmap before opening the viewer. The viewer
     * screen is started only when the book id differs from currentBookId; with keepAlive the
     * manager is paused, the current URL saved and the calling activity finished.
     */
    public void startComicViewer(Activity activity, Book bookEntry, boolean keepAlive) {
        LogUtil2.logInfo(TAG, "startComicViewerActivity!");
        currentBookEntry = bookEntry;
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        BitmapPool.getInstance().recycleAll();
        // currentBookId starts at 0; opening the same id twice starts nothing until
        // setCurrentBookId changes it.
        if (currentBookId != bookEntry.id) {
            currentBookId = bookEntry.id;
            Class<?> screen = ActivityRegistry.getInstance().getScreen("comicview");
            Intent intent = new Intent(activity, screen);
            // CLEAR_TOP reuses an existing viewer instance in the task and finishes activities
            // stacked above it.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(intent);
            if (keepAlive) {
                setPaused(true);
                MainFrame.getInstance().saveCurrentUrl(false);
                activity.finish();
            }
        }
    }

    /**
     * Every change is written to KeyValueStore at once through saveHiddenBookIds.
     */
    public void addHiddenBookIds(Collection<String> ids) {
        hiddenBookIds.addAll(ids);
        saveHiddenBookIds();
    }
    
    public void onBookEntryRemoved(Book bookEntry) {
        if (currentBookEntry != null && bookEntry.id == currentBookEntry.id) {
            currentBookEntry = null;
        }
    }

    /**
     * The task is cancelled and removed, and listeners get Canceled directly rather than through
     * queueListener. runProcessQueue false leaves the next entry idle for the caller to start.
     */
    public void cancelDownload(Book bookEntry, boolean runProcessQueue) {
        DownloadItem item = findDownloadItemByBookId(bookEntry.id);
        if (item != null) {
            // Captured before removal, since afterwards the head is a different entry.
            boolean wasFirst = !downloadQueue.isEmpty() && item == downloadQueue.getFirst();
            item.downloadTask.cancel();

            downloadQueue.remove(item);

            for (DownloadManager.DownloadListener listener : item.listeners.toHashSet()) {
                listener.onFinished(item.downloadTask, item.downloadTask.getKey(), item.downloadTask.getPath(),
                        TaskResult.Canceled);
            }

            // Only cancelling the head frees the running slot, so the queue restarts only in that
            // case.
            if (wasFirst && runProcessQueue) {
                processQueue();
            }
        }
    }

    public void addBalanceListener(BalanceListener listener) {
        balanceListeners.add(listener);
    }

    public void addMyComicsSyncListener(MyComicsSyncListener listener) {
        myComicsSyncListeners.add(listener);
        LogUtil2.logInfo(TAG, "registerMyComicsListSyncLisner : " + myComicsSyncListeners.toHashSet().size());
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    /**
     * Set to true by startComicViewer when keepAlive is used; otherwise changed only through
     * setPaused.
     */
    public boolean paused = false;

    /**
     * Asks NPK.a about each of the seven names separately and counts the true answers; two or more
     * mean ready. For example, finding book.xml and cover.png gives 2 and returns true, while
     * finding only book.xml returns false.
     */
    public boolean isNpkReady(int projectId, int packageId, String npkKey) {
        String[] bookFiles = { "book.xml", "cover.jpg", "cover.jpeg", "cover.png" };
        String[] cut1Files = { "0001_.jpg", "0001_.jpeg", "0001_.png"};
        int foundFile = 0;
        for (String file : bookFiles) {
            ArrayList<String> fileList = new ArrayList<String>();
            fileList.add(file);
            // Each name goes in its own single-element list, so one missing name does not hide the
            // others.
            if (NPK.a(npkKey, projectId, packageId, fileList)) {
                ++foundFile;
            }
        }
        for (String file : cut1Files) {
            ArrayList<String> fileList = new ArrayList<String>();
            fileList.add(file);
            if (NPK.a(npkKey, projectId, packageId, fileList)) {
                ++foundFile;
            }
        }
        if (foundFile >= 2) {
            return true;
        }
        return false;
    }

    /**
     * Linear scan; a book id appears at most once because enqueueDownload reuses existing entries.
     */
    public DownloadItem findDownloadItemByBookId(int bookId) {
        for (DownloadItem item : downloadQueue) {
            if (item.bookEntry.id == bookId) {
                return item;
            }
        }
        return null;
    }

    /**
     * A purchased local entry with a package goes straight to downloadBookEntry. Otherwise the
     * book info is fetched from the server first, behind a spinner, and an error dialog is shown
     * if the fetch or parse fails.
     */
    public void downloadAndReadBook(final Activity activity, int bookId,
            final boolean background, 
            final DownloadManager.DownloadListener listener, 
            final boolean keepAlive) {
        LogUtil2.logInfo(TAG, "downloadAndReadBook : " + bookId);
        Book bookEntry = findBookEntry(bookId);
        if (bookEntry != null && bookEntry.npk != null) {
            downloadBookEntry(activity, bookEntry, background, listener, keepAlive);
        } else {
            // 로딩창 띄우고 책 정보 받아옴
            final ProgressDialog progressDialog = new ProgressDialog(activity);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    return (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_SEARCH);
                }
            });
            progressDialog.setMessage(ComicoUtils.getString(R.string.wait_bookinfo));
            progressDialog.show();

            final FileDownloadTask request = new FileDownloadTask();
            // For book 123 the URL is the book info base, then /iphone/123, with 5-second
            // timeouts.
            request.configure(String.format("%s/%s/%d",
                    AppConfig.getBookInfoUrl(), "iphone", bookId), 5000, 5000);
            request.setListener(new FileDownloadTask.DownloadListener() {

                @Override
                public void onFinished(FileDownloadTask downloadTask, int statusCode, Boolean heavyOperation, Boolean cancelled) {
                    progressDialog.dismiss();
                    if (heavyOperation && statusCode == HttpURLConnection.HTTP_OK) {
                        String dataStr = request.getDataAsString();
                        try {
                            JSONObject jso = new JSONObject(dataStr);
                            // A response without succ counts as success.
                            boolean succ = jso.optBoolean("succ", true);
                            if (succ) {
                                // The fetched book is passed on directly but not added to
                                // bookSets, so findBookEntry still will not find it afterwards.
                                Book newBookEntry =  new Book(jso.getJSONObject("book"));
                                downloadBookEntry(activity, newBookEntry, background, listener, keepAlive);
                                return;
                            }
                        } catch (Exception e) {
                            LogUtil2.logErrorWithThrowable(TAG, "bookinfo parsing error", e);
                        }
                    }

                    // bookinfo API error or parsing error
                    // show error popup
                    new AlertDialog.Builder(activity)
                    .setTitle(ComicoUtils.getString(R.string.notice))
                    .setMessage(ComicoUtils.getString(R.string.error_bookinfo))
                    .setPositiveButton(ComicoUtils.getString(R.string.confirm), null)
                    .show();
                }
            });

            request.executeOnExecutor(DownloadManager.getInstance().getHelper(), new Long[0]);
        }
    }

    public void removeBalanceListener(BalanceListener listener) {
        balanceListeners.remove(listener);
    }

    public void removeMyComicsSyncListener(MyComicsSyncListener listener) {
        myComicsSyncListeners.remove(listener);
    }

    /**
     * Compared in startComicViewer to skip reopening the book already being shown.
     */
    private int currentBookId = 0;
    public void setCurrentBookId(int currentBookId) {
        this.currentBookId = currentBookId;
    }

    // bookset 데이터가 있으면 true
    public boolean loadMyComicsListFromDb() {
        LogUtil2.logDebug(TAG, "loadMyComicsListFromDb()");
        System.currentTimeMillis();
        String value = KeyValueStore.getInstance().getValue(MY_COMICS_DATA_KEY);
        System.currentTimeMillis();
        JSONObject responseJso = null;
        if (value != null) {
            try {
                responseJso = new JSONObject(value);
            } catch (JSONException e) {
                LogUtil2.logErrorWithThrowable(TAG, "loadMyComicsListFromDb() parsing error! Never occured this error", e);
            }
        } 
        System.currentTimeMillis();
        boolean isLoaded = (responseJso != null) ? loadBookSetsFromJson(responseJso) : false;
        System.currentTimeMillis();
        if (isLoaded) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isHidden(String booksetId) {
        return hiddenBookIds.contains(booksetId);
    }

    public BooksetList getBookSets() {
        return bookSets;
    }

    /**
     * Saves only when the id was actually present, so the store is not rewritten on every
     * download.
     */
    public void unhideBookId(String booksetId) {
        if (hiddenBookIds.remove(booksetId)) {
            saveHiddenBookIds();
        }
    }
    
    /**
     * Only one sync runs at a time; the URL ends in galtab on tablets and gals otherwise, with
     * 30-second timeouts.
     */
    public void syncMyComicsList() {
        if (myComicsSyncRequest != null) {
            LogUtil2.logDebug(TAG, "syncMyComicsList is processing now. so rejected");
        } else {
            myComicsSyncRequest = new FileDownloadTask();
            myComicsSyncRequest.configure(AppConfig.getBookshelfUrl() + (WebLog.getInstance().isTablet(context) ? "galtab" : "gals"), 30000, 30000);
            myComicsSyncRequest.setListener(new FileDownloadTask.DownloadListener() {
                @Override
                public void onFinished(FileDownloadTask downloadTask, int statusCode, Boolean heavyOperation, Boolean cancelled) {
                    // Stays UnknownError for a parse failure or a failed load.
                    SyncResult result = SyncResult.UnknownError;
                    if (heavyOperation && statusCode == HttpURLConnection.HTTP_OK) {
                        String dataStr = myComicsSyncRequest.getDataAsString();                        
                        try {
                            JSONObject jso = new JSONObject(dataStr);
                            boolean succ = jso.optBoolean("succ", true);
                            if (succ) {
                                boolean loadSuccess = loadBookSetsFromJson(jso);
                                if (loadSuccess) {
                                    result = SyncResult.Success;
                                    // The raw response is saved only after it parses, so
                                    // loadMyComicsListFromDb at the next start always reads data
                                    // that loaded once.
                                    KeyValueStore.getInstance().putValue(MY_COMICS_DATA_KEY, dataStr);
                                }
                            } else {
                                // A failure response without failCode throws, and the catch leaves
                                // the result UnknownError.
                                if (jso.getString("failCode").equalsIgnoreCase("needLogin")) {
                                    result = SyncResult.NeedLogin;
                                } else {
                                    result = SyncResult.UnknownError;
                                }
                            }
                        } catch (Exception e) {
                            LogUtil2.logErrorWithThrowable(TAG, "syncMyComicsList() parsing error", e);
                        }
                    } else {
                        result = SyncResult.NetworkError;
                    }

                    // Listeners are notified before the request is cleared, so a sync started from
                    // a listener callback is rejected.
                    for (MyComicsSyncListener listener : myComicsSyncListeners.toHashSet()) {
                        listener.onMyComicsSync(result);
                    }
                    myComicsSyncRequest = null;
                }
            });

            myComicsSyncRequest.executeOnExecutor(DownloadManager.getInstance().getHelper(), new Long[0]);
        }
    }

    public void hideBookId(String booksetId) {
        hiddenBookIds.add(booksetId);
        saveHiddenBookIds();
    }

    public boolean hasLastReadCutNo(int bookId) {
        String key = String.format("%s-%07d", LAST_READ_CUT_NO_KEY, bookId);
        String value = KeyValueStore.getInstance().getValue(key);
        return (value != null);
    }

    /**
     * A stored value that is not a number throws NumberFormatException; a missing value gives 0.
     */
    public int getLastReadCutNo(int bookId) {
        String key = String.format("%s-%07d", LAST_READ_CUT_NO_KEY, bookId);
        String value = KeyValueStore.getInstance().getValue(key);
        if (value != null) {
            return Integer.parseInt(value);
        } else {
            return 0;
        }
    }

    /**
     * Same single-request guard as syncMyComicsList, with 5-second timeouts.
     */
    public void syncMyBalance() {
        if (balanceRequest != null) {
            LogUtil2.logDebug(TAG, "syncMyBalance is processing now. so rejected");
        } else {
            balanceRequest = new FileDownloadTask();
            balanceRequest.configure(AppConfig.getUserBalanceUrl(), 5000, 5000);
            balanceRequest.setListener(new FileDownloadTask.DownloadListener() {

                @Override
                public void onFinished(FileDownloadTask downloadTask, int statusCode, Boolean heavyOperation, Boolean cancelled) {
                    if (heavyOperation && statusCode == HttpURLConnection.HTTP_OK) {
                        String dataStr = balanceRequest.getDataAsString();
                        try {
                            JSONObject jso = new JSONObject(dataStr);
                            balance = new PointBalance(jso);
                        } catch (Exception e) {
                            LogUtil2.logDebugWithThrowable(TAG, "syncMyBalance parsing error", e);
                        }
                    }
                    // Listeners are notified even when the request failed, and then getBalance
                    // returns the previous value.
                    for (BalanceListener listener : balanceListeners.toHashSet()) {
                        listener.onBalanceChanged();
                    }
                    balanceRequest = null;
                }
            });
            balanceRequest.executeOnExecutor(DownloadManager.getInstance().getHelper(), new Long[0]);
        }
    }

    /**
     * Deletes every file tagged type npk with volatile true, except the one whose key matches
     * exceptionPath ignoring case; bad tags are logged and skipped.
     */
    void removeVolatileFiles(String exceptionPath) {
        for (FileInfo fileInfo : DownloadManager.getInstance().getFileInfos()) {
            if (fileInfo.tag != null) {
                try {
                    JSONObject jso = new JSONObject(fileInfo.tag);
                    if (jso.getString("type").equals("npk") && jso.has("volatile") && jso.getBoolean("volatile")) {
                        if (!fileInfo.localPath.equalsIgnoreCase(exceptionPath)) {
                            LogUtil2.logInfo(TAG, "volatile file - " + fileInfo.localPath);
                            fileInfo.deleteFile();
                        }
                    } 
                } catch (Exception e) {
                    LogUtil2.logErrorWithThrowable(TAG, "", e);
                }
            }
        }
    }

    public PointBalance getBalance() {
        return balance;
    }

    public Book getCurrentBookEntry() {
        return currentBookEntry;
    }

    /**
     * The head entry stays queued; only its task is cancelled.
     */
    public void cancelFirstDownload() {
        if (!downloadQueue.isEmpty()) {
            downloadQueue.getFirst().downloadTask.cancel();
        }
    }

    /**
     * Does nothing on an empty queue. A Done head task is reset so it can run again, as after
     * StorageFailed cleanup, and a task is attached only if it has not started yet.
     */
    public void processQueue() {
        if (!downloadQueue.isEmpty()) {
            DownloadItem item = downloadQueue.getFirst();
            if (item.downloadTask.getState() == TaskState.Done) {
                item.downloadTask.reset();
            }
            if (!item.downloadTask.isStarted()) {
                DownloadManager.getInstance().attachTask(item.downloadTask);
            }
        }
    }

    public boolean isQueueEmpty() {
        return downloadQueue.isEmpty();
    }

    /**
     * Listeners get Canceled directly for each entry; since the queue is cleared afterwards, later
     * queueListener callbacks for these tasks find no entry.
     */
    public void cancelAllDownloads() {
        for (DownloadItem item : downloadQueue) {
            DownloadTask task = item.downloadTask;
            task.cancel();
            for (DownloadManager.DownloadListener listener : item.listeners.toHashSet()) {
                listener.onFinished(task, task.getKey(), task.getPath(),
                        TaskResult.Canceled);
            }
        }

        downloadQueue.clear();
    }

    public boolean isPaused() {
        return paused;
    }

    public boolean hasCurrentBookEntry() {
        return currentBookEntry != null;
    }
    
    // hiddenBookIds base func
    
    void loadHiddenBookIds() {
        // Cleared first, so loading replaces the set instead of merging into it. If the stored
        // JSON is bad, ids read before the error are kept.
        hiddenBookIds.clear();
        String idsStr = KeyValueStore.getInstance().getValue(HIDE_BOOK_ID_KEY);
        if (idsStr != null) {
            try {
                JSONArray jsa = new JSONArray(idsStr);
                for (int i = 0; i < jsa.length(); ++i) {
                    hiddenBookIds.add(jsa.getString(i));
                }
            } catch (Exception e) {
            }
        }        
    }
    
    /**
     * Rewrites the whole set as one JSON array on every call.
     */
    void saveHiddenBookIds() {
        JSONArray jsa = new JSONArray();
        for (String bookId : hiddenBookIds) {
            jsa.put(bookId);
        }
        KeyValueStore.getInstance().putValue(HIDE_BOOK_ID_KEY, jsa.toString());
    }

    /**
     * Stores the total byte size of each bookset's downloaded packages in timestamp. Books without
     * a package or without a file record add nothing; for example, files of 300 and 200 bytes give
     * 500.
     */
    public void updateBookSetSizes() {
        for (Bookset bookSet : bookSetsById.values()) {
            bookSet.timestamp = 0;
            for (Book book : bookSet.books) {
                if (book.npk != null) {
                    FileInfo fileInfo =  DownloadManager.getInstance().getFileInfo(book.npk.localPath);
                    if (fileInfo != null) {
                        bookSet.timestamp += fileInfo.getFileSize();
                    }
                }
            }
        }
    }
}

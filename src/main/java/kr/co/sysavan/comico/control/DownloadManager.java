/*
 * Keeps a persistent registry of downloaded files, keyed by a trimmed local key, that pairs each
 * key with its file path, known original size, MD5 checksum and a slot for one DownloadTask. Each
 * entry lives both in the in-memory fileInfos table and in KeyValueStore as JSON under a FILE_
 * prefixed key, and FileInfo.save writes both. download() creates or reuses an entry and starts a
 * task. This manager is the task's ProgressListener: it records the size and checksum and passes
 * each callback on to the entry's listeners. init must run before getInstance returns non-null;
 * construction reloads stored entries, drops those whose file is gone, then deletes unreferenced
 * .npk files.
 */
package kr.co.sysavan.comico.control;

import android.content.Context;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.concurrent.ThreadPoolExecutor;

import kr.co.sysavan.comico.ComicoUtils;
import kr.co.sysavan.comico.control.DownloadTask.TaskResult;
import kr.co.sysavan.comico.control.DownloadTask.TaskState;
import kr.co.sysavan.comico.model.KeyValueStore;
import kr.co.sysavan.comico.widget.WeakSet;
import kr.co.sysavan.sspatcher.ExecutorHolder;
import kr.co.sysavan.sspatcher.LogUtil2;
import kr.co.sysavan.sspatcher.StorageHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Download of files to local disk
 */
public class DownloadManager implements DownloadTask.ProgressListener{	
	public static final String TAG = "DownloadManager";
	/** DB key prefix of file info for database */
	public static final String FILE_PREFIX = "FILE_";
	/**
	 * Null until init and again after release, so getInstance returns null outside that window.
	 */
	private static DownloadManager instance = null;
	/**
	 * Formats createdDate in stored JSON as 14 digits, year down to second; the same pattern
	 * parses it back in FileInfo(JSONObject).
	 */
	public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMddHHmmss");
	
	/**	Parent context */
	protected Context context;
	KeyValueStore database;
	StorageHelper helper;
	/**
	 * Keyed by FileInfo.localPath, which download and getFileInfo trim first, so keys with stray
	 * spaces resolve to the same entry.
	 */
	Hashtable<String, FileInfo> fileInfos;
	
	public static DownloadManager getInstance() {
		return instance;
	}
	
	public static void init(Context context) {
		instance = new DownloadManager(context);
	}
	
	/**
	 * Precondition: init was called; otherwise instance is null and this throws.
	 */
	public static void release() {
		instance.context = null;
		instance = null;
	}
	
	/**
	 * Inner class so that save and deleteFile can reach the enclosing manager's database and
	 * fileInfos.
	 */
	public class FileInfo {
		public DownloadTask task;
		public WeakSet<DownloadListener> listeners;
		public String localPath;
		public String filePath; // full path of local file
		public long originalSize;
		public String checksum;
		public Date createdDate;
		public String tag;
		
		/**
		 * An originalSize of -1 and an empty checksum mean unknown, so isValid is false until a
		 * task reports the size and then the MD5.
		 */
		public FileInfo(String localPath, String filePath, String tag) {
			task = null;
			listeners = new WeakSet<DownloadListener>();
			this.localPath = localPath;
			this.filePath = filePath;
			this.createdDate = new Date();
			this.checksum = "";
			this.originalSize = -1;
			this.tag = tag;
		}
		
		/**
		 * localPath, fileFullPath and checkSum are required and throw JSONException when absent; a
		 * bad createdDate falls back to now, a missing size to -1 and a missing tag to the empty
		 * string, which is also what a null tag becomes, since org.json drops null values on put.
		 */
		public FileInfo(JSONObject obj) throws JSONException {
			task = null;
			listeners = new WeakSet<DownloadListener>();
			this.localPath = obj.getString("localPath");
			this.filePath = obj.getString("fileFullPath");
			this.checksum = obj.getString("checkSum");
			try {
				this.createdDate = DATE_FORMAT.parse(obj.getString("createdDate"));
			} catch (Exception e) {
				this.createdDate = new Date();
			}
			this.originalSize = obj.optLong("fileOriginalSize", -1);
			this.tag = obj.optString("tag");
		}
		
		/**
		 * Returns null if building the JSON throws, and save then stores that null.
		 */
		public String toJsonString() {
			String res = null;
			try {
				JSONObject obj = new JSONObject();
				obj.put("localPath", localPath);
				obj.put("fileFullPath", filePath);
				obj.put("checkSum", checksum);
				obj.put("createdDate", DATE_FORMAT.format(createdDate));
				obj.put("fileOriginalSize", originalSize);
				obj.put("tag", tag);
				res = obj.toString();
			} catch (Exception e) {
			}
			return res;
		}
		
		/**
		 * Example: localPath "abc" gives "FILE_abc", the prefix loadFileListFromDb searches for.
		 */
		public String getDbKey() {
			return FILE_PREFIX + localPath;
		}
		
		/**
		 * Bytes now on disk, 0 when the file is missing (File.length), so during or after a
		 * partial download this can be below getOriginalSize.
		 */
		public long getFileSize() {
			File f = new File(filePath);
			if (f != null) {
				return f.length();
			}
			return 0;
		}
		
		public long getOriginalSize() {
			return originalSize;
		}
		
		/**
		 * whether the original size and the checksum are known.
		 */
		public boolean isValid() {
			return originalSize != -1 && !ComicoUtils.isEmpty(checksum);
		}
		
		/**
		 * Overwrites any stored entry and any map entry with the same localPath.
		 */
		public void save() {
			database.putValue(getDbKey(), toJsonString());
			fileInfos.put(localPath, this);
		}
		
		/**
		 * The running task is cancelled first so it stops writing; the task slot itself is cleared
		 * later, when the Done callback reaches onProgress.
		 */
		public void deleteFile() {
			LogUtil2.logInfo(TAG, "deleteFile() : [" + localPath + "] " + filePath + " task:" + task);
			if (task != null) {
				LogUtil2.logError(TAG, "deleteFile() : [" + localPath + "] - task remains... ");
				task.cancel();
			}
			
			if (!ComicoUtils.deleteFile(filePath)) {
				LogUtil2.logError(TAG, "file deleting failed. it's not exist or used : " + filePath);
			}
			
			// The entry is forgotten only once the file is really gone, so a file that could not
			// be deleted stays tracked.
			if (!ComicoUtils.fileExists(filePath)) {
				database.removeValue(getDbKey());
				fileInfos.remove(localPath);
			}
		}
	}

	/**
	 * Loading must come before cleanup, because cleanup treats only the loaded paths as managed.
	 */
	private DownloadManager(Context ctx) {
		LogUtil2.logInfo(TAG, "DownloadManager initialized");
		this.context = ctx;
		this.database =  KeyValueStore.getInstance();
		this.fileInfos = new Hashtable<String, DownloadManager.FileInfo>();
		this.helper = new StorageHelper();
		loadFileListFromDb();
		cleanupUnmanagedFiles();
	}
	
	/**
	 * Trimmed to match how download stores keys; returns null for an unknown key and throws on a
	 * null one.
	 */
	public FileInfo getFileInfo(String localKey) {
		localKey = localKey.trim();
		return this.fileInfos.get(localKey);
	}
	
	/**
	 * Both callbacks get the entry's localPath and filePath; the byte counts are narrowed to int,
	 * so values past Integer.MAX_VALUE wrap.
	 */
	public interface DownloadListener {
		public void onFinished(DownloadTask task, String localKey, String path, DownloadTask.TaskResult result);
		public void onProgress(DownloadTask task, String localKey, String path, DownloadTask.TaskState state, int current, int total);
	}
	
	public DownloadTask download(String url, String localKey, String path, boolean resume, DownloadListener listener, int retryCount, boolean runNow, String tag) {
		LogUtil2.logInfo(TAG, "download - url: " + url + " directrun: " + runNow );
		return download(url, localKey, path, resume, listener, ExecutorHolder.getDefaultExecutor(), retryCount, runNow, tag);
	}
	
	/**
	 * Must run on the main thread. A key that is empty after trimming does nothing and returns
	 * null. For an existing entry with a running task, the listener joins it and that same task is
	 * returned; url, path, resume and runNow are then ignored.
	 */
	public DownloadTask download(String url, String localKey, String path, boolean resume, DownloadListener listener, ThreadPoolExecutor executor, int retryCount, boolean runNow, String tag) {
		if (!ComicoUtils.isMainThread()) {
			throw new IllegalStateException("Should be called in UI Thread");
		}
		
		DownloadTask task = null;
		
		localKey = localKey.trim();
		if (!ComicoUtils.isEmpty(localKey)) {
			FileInfo fileInfo = this.fileInfos.get(localKey);
			if (fileInfo == null) {
				fileInfo = new FileInfo(localKey, path, tag);
				fileInfo.save();
			}
			// Added even when a task is already running, so later callers also receive its
			// progress and finish callbacks.
			fileInfo.listeners.add(listener);
			if (fileInfo.task == null) {
				// Cleared so isValid stays false until the new download reports its MD5.
				fileInfo.checksum = "";
				// The stored originalSize becomes the expected size: when it is known, the task
				// can skip a complete file or resume with a Range request; at -1 it fetches the
				// whole file.
				fileInfo.task = new DownloadTask(localKey, url, path, fileInfo.originalSize, retryCount, executor);
				fileInfo.task.setListener(this);
				// This deletion tests and deletes the target path the task writes to.
				if (!resume) { // no resume. delete old one
					if (ComicoUtils.fileExists(path)) {
						File f = new File(path);
						if (!f.delete()) {
							LogUtil2.logDebug(TAG, "delete file failed : " + path);
						}
					}
				}
				// Saved again so the cleared checksum is also persisted.
				fileInfo.save();
				// No running task. do request.
				if (runNow) {
					fileInfo.task.start();
				}
			}
			task = fileInfo.task;
		}
		return task;
	}
	
	/**
	 * Finds the entry by the task's key and does nothing if none exists. It throws when the entry
	 * already holds a task that has left Pending. It does not register this manager as the task's
	 * listener.
	 */
	public void attachTask(DownloadTask task) {
		if (task != null) {
			String localKey = task.getKey();
			FileInfo fileInfo = this.fileInfos.get(localKey);
			if (fileInfo != null) {
				if (fileInfo.task != null && fileInfo.task.getState() != TaskState.Pending) {
					throw new IllegalStateException("bug..");
				}
				fileInfo.task = task;
				task.start();
			}
		}
	}
	
	@Override
	public void onProgress(DownloadTask task, TaskState state,
			long current, long total) {
		try {
			String localKey = task.getKey();
			FileInfo fileInfo = this.fileInfos.get(localKey);
			if (fileInfo != null) {
				// Done clears the slot so the next download call builds a new task; only an Ok
				// result stores the MD5.
				if (state == TaskState.Done) {
					fileInfo.task = null;
					if (task.getResult() == TaskResult.Ok) {
						fileInfo.checksum = task.getMd5();
						fileInfo.save();
					}
					// Iterates a copy so a listener can add or remove listeners inside its
					// callback.
					HashSet<DownloadListener> listeners = fileInfo.listeners.toHashSet();
					for (final DownloadListener listener : listeners) {
						listener.onFinished(task, fileInfo.localPath, fileInfo.filePath, task.getResult());
					}
				} else {
					// The total reported with Done_GetfileSize becomes originalSize, which later
					// downloads pass to the task as the expected size.
					if (state == TaskState.Done_GetfileSize) {
						fileInfo.originalSize = total;
						fileInfo.save();
					}
					HashSet<DownloadListener> listeners = fileInfo.listeners.toHashSet();
					for (final DownloadListener listener : listeners) {
						listener.onProgress(task, fileInfo.localPath, fileInfo.filePath, state, (int)current, (int)total);
					}
				}
			}
		} catch (Exception e) {
		}
	}

	/** 
	 * return the storage helper
	 */
	public StorageHelper getHelper() {
		return helper;
	}

	/**
	 * Returns a sorted copy, oldest createdDate first, so callers can delete entries while they
	 * walk the list.
	 */
	public ArrayList<FileInfo> getFileInfos() {
		ArrayList<FileInfo> list = new ArrayList<FileInfo>(this.fileInfos.values());
		Collections.sort(list, new Comparator<FileInfo>() {

			@Override
			public int compare(FileInfo object1, FileInfo object2) {
				return object1.createdDate.compareTo(object2.createdDate);
			}
		});
		return list;
	}
	
	/** 
	 *	Load file list given file key prefix.
	 */
	protected void loadFileListFromDb() {
		// Entries whose file no longer exists are removed from the database; entries that fail to
		// parse are logged and left in the database.
		ArrayList<String> jsons = KeyValueStore.getInstance().getValuesByPrefix(FILE_PREFIX);
		LogUtil2.logDebug(TAG, "loadFileListFromDB() : count = " + jsons.size());
		this.fileInfos.clear();
		for (String json : jsons) {
			try {
				JSONObject obj = new JSONObject(json);
				FileInfo info = new FileInfo(obj);
				File file = new File(info.filePath);
				if (!file.exists()) {
					LogUtil2.logDebug(TAG, "delete fileinfo (file not exist): " + info.localPath);
					database.removeValue(info.getDbKey());
				} else {
					LogUtil2.logDebug(TAG, "file : " + info.localPath + "=>" + info.filePath + " md5:" + info.checksum);
					fileInfos.put(info.localPath, info);
				}
			} catch (Exception e) {
				LogUtil2.logErrorWithThrowable(TAG, "loadFileListFromDB() parsingError : " + json, e);
			}
		}
		
	}

	/**
	 * Copied first because deleteFile removes entries from fileInfos during the loop.
	 */
	public void deleteAllFiles() {
		HashSet<FileInfo> temp = new HashSet<FileInfo>(this.fileInfos.values());
		for (FileInfo info : temp) {
			info.deleteFile();
		}
	}
	
	/**
	 * Looks only at the top level of the files folder and deletes only .npk files. Both sides are
	 * lowercased before comparing, so a stored path ending in A.NPK still matches a listed a.npk.
	 */
	public void cleanupUnmanagedFiles() {
		String npkFolder = StoragePaths.getFilesPath("");
		LogUtil2.logInfo(TAG, "cleanupNotManagedNpkFiles() folder: " + npkFolder);
		File folder = new File(npkFolder);
		if (folder != null && folder.isDirectory()) {
			File[] fileList = folder.listFiles();
			if (fileList != null) {
				HashSet<String> fileHash = new HashSet<String>();
				for (FileInfo fileInfo : fileInfos.values()) {
					fileHash.add(fileInfo.filePath.toLowerCase());
				}
				
				for (File file : fileList) {
					String fileName = file.getAbsolutePath().toLowerCase();
					// ex ) ..../files/...npk => delete
					if (fileName.endsWith(".npk") && !fileHash.contains(fileName)) {
						LogUtil2.logInfo(TAG, " nomanaged - " + file.getAbsolutePath());
						file.delete();
						LogUtil2.logInfo(TAG, " delete - " + file.getAbsolutePath());
					} else {
						LogUtil2.logInfo(TAG, " managed - " + file.getAbsolutePath());
					}
				}
			}
		}
	}
}

/*
 * Runs background file downloads keyed by an id string that doubles as the source URL, and reports
 * their progress and outcome to listeners. startDownload wraps a new DownloadTask in a map stored
 * in downloadTasks under that key, then queues it; the task streams the response to savePath while
 * holding a partial wake lock, and onPostExecute or onCancelled removes the entry again. Paths
 * ending in .png, .jpeg or .jpg are fetched in one buffered read and copied to an external folder.
 * Other files must match an expected MD5 hash, or the literal "PASS", before success is reported.
 * Progress of -1 signals failure; the primary listener hears progress and success only for keys in
 * existingKeys.
 */
package com.dradevik.mcpeaddons;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.dradevik.mcpeaddons.event.EventManager;
import com.dradevik.mcpeaddons.fragment.AddonListAdapter;
import com.modsforminecraft.mcpeaddons.R;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;

import utils.AnalyticsHelper;
import utils.LogUtils;

/**
 * Singleton that manages download tasks and their listeners
 * 싱글톤 패턴 클래스를 적용함
 */

public class DownloadManager {
    /**
     * 현재 실행중인 플랫폼이 3.0 버전 이상인 경우 AsyncTask를 Executor를 통해 병렬로 실행한다.
     *
     * @param task  Task
     * @param param 파라미터 (배열)
     * @return boolean 성공 여부
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static <T> boolean executeTask(AsyncTask<T, ?, ?> task, T... param) {
        // On Honeycomb and later the task goes to THREAD_POOL_EXECUTOR, so several downloads run
        // in parallel instead of one after another on the default serial executor. A true result
        // only means the task was queued, not that the download worked. Any exception while
        // queueing, including a rejection by a full executor, gives false.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, param);
            } else {
                task.execute(param);
            }
        } catch (RejectedExecutionException e) {
            e.printStackTrace();
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static DownloadManager instance;
    /**
     * Read once in the constructor; each DownloadTask receives it for wake locks, toasts and
     * string lookups.
     */
    public Context context;
    /**
     * A single primary listener shared by every task. startDownload overwrites it on each call, so
     * only the most recent caller hears about any running download. resetListener sets it back to
     * null.
     */
    public DownloadListener listener;
    /**
     * Raw map from download key to a HashMap that holds the DownloadTask under "task".
     * startDownload adds entries; a failed start, onPostExecute, onCancelled and cancelAll remove
     * them.
     */
    public HashMap downloadTasks;
    /**
     * Listeners keyed by adapter that receive progress for every key, with no existingKeys filter.
     * addAdapterListener swaps in a fresh map instead of mutating this one, so a loop already
     * iterating the old key set is not disturbed.
     */
    public Map<Object, DownloadListener> adapterListeners = null;
    /**
     * Keys whose progress and success the primary listener should receive, matched with
     * contentEquals. Reset to an empty list rather than null, so the null checks in the task pass
     * but nothing matches.
     */
    public ArrayList<String> existingKeys;

    /**
     * Each instance starts with no tracked tasks and no keys of interest.
     */
    public DownloadManager() {
        this.context = MyApplication.getAppContext();
        downloadTasks = new HashMap<>();
        existingKeys = new ArrayList<>();

        this.context.getSharedPreferences("PREF_MCPE_ADDONS", Context.MODE_PRIVATE);
    }

    /**
     * Returns null when the key was never started, has already finished or been cancelled (the
     * task removes its own entry), or when the entry holds no DownloadTask.
     */
    public DownloadTask getDownloadTask(String url) {
        Log.d("111", "getDownloadTask: " + url + " = " + downloadTasks);
        if (!downloadTasks.containsKey(url))
            return null;
        Object value = downloadTasks.get(url);
        // Every value that startDownload stores is a HashMap, so this cast holds for all entries.
        return getTaskFromMap((Map) value);
    }

    private DownloadTask getTaskFromMap(Map map) {
        // The instanceof test turns a missing or foreign "task" value into null instead of a
        // ClassCastException.
        if (map.containsKey("task") && map.get("task") instanceof DownloadTask) {
            return (DownloadTask) map.get("task");
        }
        return null;
    }

    public boolean isDownloaded(Context context, String addonId, String url) {
        if (addonId == null || url == null) {
            return false;
        }
        File download_cache_file = null;
        File completely_path_file = new File(
                getFilesSubDir(context, "Download"),
                url.substring(url.lastIndexOf("/"))
                        .replace("/", ""));
        if (!completely_path_file.exists()) {
            // The second path is built only when the flat file is missing, and building it creates
            // the per-addon directory as a side effect.
            download_cache_file = new File(buildDownloadPath(context, addonId, url));
        }
        return (download_cache_file != null && download_cache_file.exists()) || completely_path_file.exists();
    }


    public static DownloadManager getInstance() {
        // Locking on the class means two threads calling this for the first time still get one
        // shared instance.
        synchronized (DownloadManager.class) {
            if (instance == null) {
                instance = new DownloadManager();
            }
            return instance;
        }
    }

    /**
     * 원하는 서브폴더에 해당하는 디렉토리 패스를 반환한다
     *
     * @param context Context
     * @param subDir  폴더 이름
     * @return String
     */
    public String getFilesSubDir(Context context, String subDir) {
        // Despite the variable name, the directory lives under internal app storage (getFilesDir).
        // mkdir creates only the last level, which is enough because filesDir itself exists. The
        // path is returned even if mkdir fails.
        File externalFilesDir = new File(context.getFilesDir(), subDir);
        if (!externalFilesDir.exists()) {
            externalFilesDir.mkdir();
        }
        return externalFilesDir.getAbsolutePath();
    }

    /**
     * Example: filesDir "/data/app/files", addonId "42", url ".../x/pack.zip". Download path
     * "/data/app/files/Download" gains "/", then "/42/", giving ".../Download//42/"; the directory
     * is created and "pack.zip" is appended. File treats the doubled slash as one. Like
     * isDownloaded, this needs a "/" in url.
     */
    public String buildDownloadPath(Context c, String addonId, String url) {
        String filepath = getFilesSubDir(c, "Download");
        String filename = url.substring(url.lastIndexOf("/")).replace("/", "");
        if (!filepath.endsWith("/")) {
            filepath += "/";
        }
        filepath += "/" + addonId + "/";
        File dir = new File(filepath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        filepath += filename;

        return filepath;
    }

    /**
     * False both before a task exists and after it finishes, because completed tasks leave the
     * map. isRunning turns true in onPreExecute, which runs during startDownload's execute call.
     */
    public boolean isDownloading(String url) {
        DownloadTask task = getDownloadTask(url);
        if (task != null)
            return task.isRunning;
        return false;
    }


    /**
     * cancel(true) also interrupts the worker thread; each task's onCancelled runs later on the
     * main thread and removes a key that is no longer present.
     */
    public void cancelAll() {
        if (downloadTasks != null) {
            Iterator iterator = downloadTasks.entrySet().iterator();
            while (iterator.hasNext()) {
                String key = String.valueOf(((Map.Entry) iterator.next()).getKey());
                DownloadTask task = getDownloadTask(key);
                if (task != null) {
                    task.cancel(true);
                    LogUtils.log(LogUtils.getTag(), "Destroy Activity Cancel Task");
                }
                // Removal goes through the iterator because removing through the map during
                // iteration would throw ConcurrentModificationException.
                iterator.remove();
            }
        }

        // The map is replaced even when the field was null, so later lookups and puts do not hit a
        // null map.
        downloadTasks = new HashMap<>();
    }

    /**
     * Adapter listeners are left in place; only the primary listener and its key filter are
     * cleared.
     */
    public void resetListener() {
        this.existingKeys = new ArrayList<>();
        this.listener = null;
        LogUtils.log(LogUtils.getTag(), "Reset Download Listener " + this.existingKeys);
    }

    public void setDownloadListener(List<String> existingKeys, DownloadListener listener) {
        // The list is copied, so later changes to the caller's list do not change which keys
        // match. A null list throws from the ArrayList constructor.
        this.existingKeys = new ArrayList<>(existingKeys);
        this.listener = listener;
        LogUtils.log(LogUtils.getTag(), "Set Download Listener + " + this.existingKeys);
    }

    /**
     * A null listener is ignored. Registering the same adapter again replaces its previous
     * listener, since the adapter is the map key.
     */
    public void addAdapterListener(AddonListAdapter adapter, DownloadListener listener) {
        if (listener != null) {
            Map<Object, DownloadListener> tempListeners = new HashMap<>();
            if (this.adapterListeners != null) {
                tempListeners.putAll(adapterListeners);
            }
            tempListeners.put(adapter, listener);
            this.adapterListeners = tempListeners;
            LogUtils.log(LogUtils.getTag(), "Set Download Listener for adapter + " + adapter);

        }
    }

    /**
     * 1. 현재 경로에 Task Tag를 Value로 넣는다.
     * 2. Listener를 등록한다.
     * 3. AsyncTask를 대기열에 넣는다.
     *
     * @param uniqueId 다운로드를 대기할 URL
     * @param savePath 저장할 경로
     * @return 실행 성공 여부
     */
    public boolean startDownload(String uniqueId, String savePath, String expectedHash, DownloadListener listener) {
        // uniqueId is both the map key and the URL passed to doInBackground. Starting the same id
        // twice replaces the entry, so the first task keeps running but getDownloadTask and
        // cancelDownload can no longer reach it.
        Log.d("_111", "startDownload: " + expectedHash);
        boolean result = false;

        DownloadTask downloadTask = new DownloadTask(this.context, savePath, uniqueId, expectedHash);
        HashMap<String, Object> map = new HashMap<>();
        map.put("task", downloadTask);

        // The entry is stored before execution so the task can be found through getDownloadTask as
        // soon as it is queued.
        downloadTasks.put(uniqueId, map);

        // Every running task reports to the primary listener, so this also redirects callbacks
        // from downloads started earlier.
        this.listener = listener;

        result = executeTask(downloadTask, uniqueId);

        if (!result) {
            LogUtils.log(LogUtils.getTag(), "Downloading Failed to start..  " + downloadTasks.size() + " : " + uniqueId);
            // Dropping the entry keeps isDownloading false and lets the same id be started again.
            downloadTasks.remove(uniqueId);
            // onPreExecute took the wake lock before the executor turned the task down.
            if (downloadTask.wakeLock != null) {
                downloadTask.wakeLock.release();
            }
            LogUtils.log(LogUtils.getTag(), "Downloading Failed to start..  " + downloadTasks.size() + " : " + uniqueId);

            if (listener != null) {
                //문제가 생겼을 때 Failed를 Callback으로 알려준다
                listener.onFinished(false, null, null);
            }
        }
        return result;
    }

    /**
     * Returns true when no task is tracked under the id. Otherwise it returns AsyncTask.cancel's
     * result, which is false if the task already completed. Cleanup happens in onCancelled.
     */
    public boolean cancelDownload(String uniqueId) {
        DownloadTask task = getDownloadTask(uniqueId);
        return (task == null) ? true : task.cancel(true);
    }

    /**
     * onProgress carries percentages that only ever increase for a run, or -1 on failure.
     * onFinished(false, null, null) is sent only when a download could not be started.
     */
    public interface DownloadListener {

        void onFinished(boolean success, String url, String path);

        void onProgress(String uniqueId, Integer progress);

    }

    /**
     * An inner class, so it reads and changes the manager's maps and listeners directly. The
     * String result is an error message or null on the file path, and a file path on the image
     * path.
     */
    private class DownloadTask extends AsyncTask<String, Integer, String> {

        private Context context;
        /**
         * Acquired in onPreExecute. It is released in onPostExecute or onCancelled, or by
         * startDownload when the executor refuses the task.
         */
        private PowerManager.WakeLock wakeLock;
        private ArrayList outputPaths;
        private String savePath;
        private String key;
        private String expectedHash;
        /**
         * True from onPreExecute until onPostExecute or onCancelled runs.
         */
        public boolean isRunning;
        /**
         * The highest percentage reported so far; onProgressUpdate forwards only values above it.
         */
        public Integer lastProgress;


        public DownloadTask(Context context, String savePath, String key, String expectedHash) {
            super();

            Log.d("111", "DownloadTask: " + savePath + " - " + key + " - " + expectedHash);
            this.context = context;
            this.savePath = savePath;
            this.key = key;
            this.expectedHash = expectedHash;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running with the screen off so the transfer can
            // continue.
            this.wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, DownloadTask.class.getName());
            this.wakeLock.acquire();
            // Resetting to 0 lets the first positive progress value pass the comparison in
            // onProgressUpdate.
            this.lastProgress = 0;
            this.isRunning = true;
        }

        /**
         * 네트워크 작업 수행 - 파라메터로 하나 이상의 원본 URL 제공
         */
        @Override
        public String doInBackground(String... source) {
            // The branch is chosen by savePath's extension, not the URL's, and onPostExecute uses
            // the same test, so both sides agree. Only the first source is fetched for images.
            if (this.savePath != null && (
                    this.savePath.endsWith(".png") || this.savePath.endsWith(".jpeg") || this.savePath.endsWith(".jpg")
            )) {
                return downloadImage(source[0], this.savePath);
            } else {
                HttpURLConnection connection = null;
                InputStream input = null;
                OutputStream output = null;

                // startDownload passes exactly one source. A URL that cannot be parsed or opened
                // is skipped, and then the loop ends with null.
                for (int i = 0, count = source.length; i < count; i++) {

                    try {
                        URL url = new URL(source[i]);
                        connection = (HttpURLConnection) url.openConnection();
                    } catch (Exception e) {
                        continue;
                    }

                    try {
                        // The header must be set before connect; afterwards setRequestProperty
                        // throws.
                        connection.setRequestProperty(
                                "User-Agent",
                                AddonClient.loadUserAgent(DownloadManager.this.context)
                        );
                        connection.connect();

                        // Any status other than 200 ends the task with a message, which
                        // onPostExecute treats as a failure.
                        if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            // Returns -1 when the server sends no length, and then no progress is
                            // published at all.
                            int fileLength = connection.getContentLength();
                            input = connection.getInputStream();

                            if (this.outputPaths != null) {
                                output = new FileOutputStream(String.valueOf(this.outputPaths.get(i)));
                            } else {
                                // FileOutputStream truncates any existing file at savePath before
                                // writing.
                                output = new FileOutputStream(this.savePath);
                            }
                            byte data[] = new byte[1024];
                            long receivedTotal = 0;
                            int read, progress;
                            while ((read = input.read(data)) != -1) {
                                // Cancellation is checked once per 1024-byte chunk. The null
                                // return is discarded, because a cancelled AsyncTask runs
                                // onCancelled instead of onPostExecute.
                                if (isCancelled()) {
                                    input.close();
                                    try {
                                        output.close();
                                        input.close();
                                    } catch (IOException ignored) {
                                    }

                                    connection.disconnect();
                                    return null;
                                }

                                receivedTotal += read;
                                if (fileLength > 0) {
                                    // Each source gets an equal share, 100 / source.length, in
                                    // integer arithmetic. With one source, 512 of 2048 bytes gives
                                    // 0 + 100 * 512 / 2048 = 25. With two sources, the second file
                                    // halfway through gives 50 * 1 + 50 * half = 75.
                                    progress = (int) ((100 / source.length) * i + (100 / source.length) * receivedTotal / fileLength);
                                    publishProgress(progress);
                                }
                                output.write(data, 0, read);
                            }
                            output.close();
                            input.close();
                        } else {
                            // The message is built before disconnect because reading the status
                            // line needs the live connection.
                            String message = "Server returned HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage();
                            if (output != null) {
                                try {
                                    output.close();
                                } catch (IOException ignored) {
                                }
                            }
                            if (input != null) {
                                input.close();
                            }
                            connection.disconnect();
                            return message;
                        }
                    } catch (Throwable e) {
                        // A dropped connection or a failed write leaves the file incomplete.
                        if (output != null) {
                            try {
                                output.close();
                            } catch (IOException ignored) {
                            }
                        }
                        connection.disconnect();
                        // Catching Throwable turns even errors into a returned message naming the
                        // exception class, so onPostExecute still runs and reports a failure.
                        return "Download failed " + e.getClass().getName();
                    }
                }
                // A null result means success for non-image downloads.
                return null;

            }

        }

        /**
         * Reads the whole body into memory, then writes it in one go, so no progress is published.
         * An IOException is only logged and the path is still returned, so the return value never
         * shows a failure. Later, saveSkin fails to copy if no file was written.
         */
        public String downloadImage(String source, String path) {

            try {
                URL url;
                url = new URL(source);
                URLConnection ucon = url.openConnection();
                ucon.setRequestProperty("User-Agent", AddonClient.loadUserAgent(DownloadManager.this.context));
                // On an HTTP connection, getInputStream throws an IOException for error statuses,
                // which ends up in the catch below.
                InputStream is = new BufferedInputStream(ucon.getInputStream());
                byte[] buffer = new byte[8192];

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int read;
                while ((read = is.read(buffer)) != -1) {
                    baos.write(buffer, 0, read);
                }


                FileOutputStream fos = new FileOutputStream(new File(path));
                fos.write(baos.toByteArray());
                fos.close();

            } catch (IOException e) {
                LogUtils.log(LogUtils.getTag(), "DownloadManager] Error: " + e);
            }
            return path;
        }


        /**
         * Copies into "MCPE Addons" at the root of external storage. Naming: with a null name, a
         * .png source keeps its own file name and anything else becomes "Skin.png"; a given name
         * gets ".png" appended unless it already ends with it, so "steve" becomes "steve.png". An
         * existing file at the target is overwritten. Failures are logged and rethrown.
         */
        private String copyToSkinsFolder(String srcFilePath, String saveFileName) throws IOException {
            String parentDirectory = Environment.getExternalStorageDirectory().getAbsolutePath();
            File skinsFolder = new File(parentDirectory + "/MCPE Addons/");
            if (!skinsFolder.exists()) {
                skinsFolder.mkdirs();
            }

            File sourceFile = new File(srcFilePath);

            if (saveFileName == null) {
                if (srcFilePath.endsWith(".png")) {
                    saveFileName = sourceFile.getName();
                }

                if (saveFileName == null || saveFileName.length() == 0) {
                    saveFileName = "Skin.png";
                }
            } else if (!saveFileName.endsWith(".png")) {
                saveFileName += ".png";
            }

            File destFile = new File(skinsFolder, saveFileName);

            try {
                FileInputStream iStream = new FileInputStream(sourceFile);
                FileOutputStream oStream = new FileOutputStream(destFile);
                byte[] buffer = new byte[1024];
                int read = 0;
                while ((read = iStream.read(buffer)) != -1) {
                    oStream.write(buffer, 0, read);
                }
                iStream.close();
                oStream.flush();
                oStream.close();
            } catch (FileNotFoundException e) {
                Log.e("tag", e.getMessage());
                throw e;
            } catch (Exception e) {
                Log.e("tag", e.getMessage());
                throw e;
            }

            return destFile.getAbsolutePath();
        }

        /**
         * Runs on the main thread from onPostExecute. It copies the image, hands the copy to the
         * photo gallery, shows a toast, and passes the copied path, not savePath, to the primary
         * listener. Adapter listeners are not told about image results. Any failure, including a
         * missing file, sends -1 to the primary listener only.
         */
        private void saveSkin() {
            try {
                String newFilePath = copyToSkinsFolder(this.savePath, null);
                LogUtils.log(LogUtils.getTag(), "SKINS :: " + this.savePath + " :: " + newFilePath);
                AddonUtils.saveToPhotos(this.context, newFilePath);
                Toast.makeText(this.context, DownloadManager.this.context.getString(R.string.toast_save_to_photo_done), Toast.LENGTH_SHORT).show();

                if (DownloadManager.this.existingKeys != null && DownloadManager.this.listener != null) {
                    boolean exist = false;
                    for (String tempUrl : DownloadManager.this.existingKeys) {
                        if (tempUrl.contentEquals(this.key)) {
                            exist = true;
                            LogUtils.log(LogUtils.getTag(), "Complete Exist Key " + this.key + " : " + tempUrl);
                            break;
                        }
                    }
                    if (exist) {
                        //작업이 완료된 경우 Callback을 호출한다.
                        DownloadManager.this.listener.onFinished(true, this.key, newFilePath);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (DownloadManager.this.listener != null) {
                    //문제가 생겼을 때 사용자에게 -1을 Callback으로 알려준다
                    DownloadManager.this.listener.onProgress(this.key, -1);

                }
            }
        }

        @Override
        public void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            // Drops repeated or smaller values, so listeners see a strictly increasing sequence.
            if (this.lastProgress < progress[0]) {
                this.lastProgress = progress[0];

                if (DownloadManager.this.existingKeys != null && DownloadManager.this.listener != null) {
                    boolean exist = false;
                    for (String tempUrl : DownloadManager.this.existingKeys) {
                        if (tempUrl.contentEquals(this.key)) {
                            exist = true;
                            break;
                        }
                    }
                    if (exist) {
                        //작업이 진행중인 경우 Callback을 호출한다. 0~99 까지
                        DownloadManager.this.listener.onProgress(this.key, this.lastProgress);

                    }
                }
                // Adapter listeners get every key's progress; telling the keys apart is up to
                // them.
                if (DownloadManager.this.adapterListeners != null) {
                    for (Object adapter : DownloadManager.this.adapterListeners.keySet()) {
                        DownloadManager.this.adapterListeners.get(adapter).onProgress(this.key, this.lastProgress);
                    }
                }


                LogUtils.log(LogUtils.getTag(), "Download onProgressUpdate " + this.lastProgress);
            }

        }

        /**
         * Hashes the file in 8 KB chunks and returns 32 lowercase hex characters, two per digest
         * byte. Masking with 0xff gives a value from 0 to 255, so each byte becomes exactly two
         * digits. An I/O error returns null, and a null never matches an expected hash.
         */
        private String md5Of(String filePath) {
            InputStream in = null;
            try {
                MessageDigest digest = MessageDigest.getInstance("MD5");
                in = new FileInputStream(filePath);
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    digest.update(buffer, 0, read);
                }
                StringBuilder sb = new StringBuilder();
                for (byte b : digest.digest()) {
                    sb.append(String.format("%02x", b & 0xff));
                }
                return sb.toString();
            } catch (IOException | NoSuchAlgorithmException e) {
                LogUtils.log(LogUtils.getTag(), "DownloadManager] Hash Error: " + e);
                return null;
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }

        @Override
        public void onPostExecute(String error) {
            // Cleanup comes first, so isDownloading is already false when listeners run and the
            // same key can be started again from a callback.
            this.wakeLock.release();
            this.lastProgress = 100;
            this.isRunning = false;
            DownloadManager.this.downloadTasks.remove(this.key);

            //스킨 바로 저장
            if (this.savePath.endsWith(".png") || this.savePath.endsWith(".jpeg") || this.savePath.endsWith(".jpg")) {
                saveSkin();
            } else {
                // A missing expected hash fails before the file is even checked, and the file is
                // left on disk.
                if (this.expectedHash == null) {
                    Toast.makeText(this.context, DownloadManager.this.context.getString(R.string.error_invalid_hash), Toast.LENGTH_LONG).show();
                    if (DownloadManager.this.listener != null) {
                        DownloadManager.this.listener.onProgress(this.key, -1);
                    }
                    if (DownloadManager.this.adapterListeners != null) {
                        for (Object adapter : DownloadManager.this.adapterListeners.keySet()) {
                            DownloadManager.this.adapterListeners.get(adapter).onProgress(this.key, -1);
                        }
                    }
                    //애널리틱스 로그 전송
                    String errMsg = "{'error':'md5 hash empty'}";
                    // Gson's fromJson reads leniently, so the single-quoted keys parse into a Map
                    // of analytics parameters.
                    AnalyticsHelper.getInstance().logEvent("Download Failed", new Gson().fromJson(errMsg, Map.class));
                } else {
                    //다운로드된 파일이 없는 경우
                    if (!new File(this.savePath).exists()) {
                        Toast.makeText(this.context, DownloadManager.this.context.getString(R.string.error_download_not_found_file), Toast.LENGTH_LONG).show();
                        if (DownloadManager.this.listener != null) {
                            DownloadManager.this.listener.onProgress(this.key, -1);
                        }

                        if (DownloadManager.this.adapterListeners != null) {
                            for (Object adapter : DownloadManager.this.adapterListeners.keySet()) {
                                DownloadManager.this.adapterListeners.get(adapter).onProgress(this.key, -1);
                            }
                        }

                        //애널리틱스 로그 전송
                        String errMsg = "{'error':'make file failed'}";
                        AnalyticsHelper.getInstance().logEvent("Download Failed", new Gson().fromJson(errMsg, Map.class));

                    } else {
                        try {
                            //다운로드된 파일의 MD5 해시를 계산하여 기대값과 비교한다
                            String fileHash = md5Of(this.savePath);
                            LogUtils.log(LogUtils.getTag(), "Hash " + this.expectedHash + " :: " + fileHash);
                            Log.d("_111", "onPostExecute: " + this.expectedHash + " - " + fileHash);
                            // "PASS", in any case, skips the comparison. Otherwise the hex strings
                            // are compared ignoring case, so an uppercase expected value still
                            // matches. The hash is computed even when the transfer reported an
                            // error.
                            if (this.expectedHash.equalsIgnoreCase("PASS") || this.expectedHash.equalsIgnoreCase(fileHash)) {
                                // A non-null error means doInBackground stopped on a bad status or
                                // an exception.
                                if (error != null) {
                                    // What a failed download wrote must not count as downloaded.
                                    new File(this.savePath).delete();
                                    Toast.makeText(this.context, DownloadManager.this.context.getString(R.string.error_download_reason), Toast.LENGTH_LONG).show();
                                    if (DownloadManager.this.listener != null) {
                                        DownloadManager.this.listener.onProgress(this.key, -1);
                                    }
                                    if (DownloadManager.this.adapterListeners != null) {
                                        for (Object adapter : DownloadManager.this.adapterListeners.keySet()) {
                                            DownloadManager.this.adapterListeners.get(adapter).onProgress(this.key, -1);
                                        }
                                    }
                                    //애널리틱스 로그 전송
                                    String errMsg = "{'error':'" + error + "'}";
                                    AnalyticsHelper.getInstance().logEvent("Download Failed", new Gson().fromJson(errMsg, Map.class));
                                } else {
                                    boolean exist = false;
                                    LogUtils.log(LogUtils.getTag(), "Complete Exist Key " + this.key + " : " + DownloadManager.this.existingKeys);
                                    // The primary listener hears success only for keys in
                                    // existingKeys; every adapter listener below hears it
                                    // regardless.
                                    if (DownloadManager.this.existingKeys != null && DownloadManager.this.listener != null) {
                                        for (String tempUrl : DownloadManager.this.existingKeys) {
                                            if (tempUrl.contentEquals(this.key)) {
                                                exist = true;
                                                LogUtils.log(LogUtils.getTag(), "Complete Exist Key " + this.key + " : " + tempUrl);
                                                break;
                                            }
                                        }
                                        if (exist) {
                                            //작업이 완료된 경우 Callback을 호출한다.
                                            DownloadManager.this.listener.onFinished(true, this.key, this.savePath);
                                        }
                                    }
                                    if (DownloadManager.this.adapterListeners != null) {
                                        for (Object adapter : DownloadManager.this.adapterListeners.keySet()) {
                                            DownloadManager.this.adapterListeners.get(adapter).onFinished(true, this.key, this.savePath);
                                        }
                                    }
                                    //애널리틱스 로그 전송
                                    AnalyticsHelper.getInstance().logEvent("Download Success", new Gson().fromJson("{'url':'" + this.key + "'}", Map.class));

                                    // sendAction runs on its own thread, off the main thread where
                                    // onPostExecute executes. Its result is only logged.
                                    new Thread() {
                                        @Override
                                        public void run() {
                                            LogUtils.log(LogUtils.getTag(), "Event Action Download ");
                                            EventManager.getInstance().sendAction(new HashMap<String, Object>() {{
                                                put("action_id", "download");
                                            }}, (success, message, results) -> {
                                                LogUtils.log(LogUtils.getTag(), "Event Action Result :: " + success + " :: " + results);
                                            });
                                        }
                                    }.start();
                                }
                                LogUtils.log(LogUtils.getTag(), " Download ::: " + this.savePath);
                            } else {
                                // Also reached when md5Of returned null after a read failure, and
                                // when a partial file fails the check.
                                Log.d("111", "onPostExecute: " + this.expectedHash + " - " + fileHash + " - " + this.savePath);
                                // A file that fails the check must not count as downloaded.
                                new File(this.savePath).delete();
                                Toast.makeText(this.context, DownloadManager.this.context.getString(R.string.error_invalid_hash), Toast.LENGTH_LONG).show();
                                if (DownloadManager.this.listener != null) {
                                    DownloadManager.this.listener.onProgress(this.key, -1);
                                }
                                if (DownloadManager.this.adapterListeners != null) {
                                    for (Object adapter : DownloadManager.this.adapterListeners.keySet()) {
                                        DownloadManager.this.adapterListeners.get(adapter).onProgress(this.key, -1);
                                    }
                                }

                                //애널리틱스 로그 전송
                                String errMsg = "{'error':'md5 hash not matched'}";
                                AnalyticsHelper.getInstance().logEvent("Download Failed", new Gson().fromJson(errMsg, Map.class));
                            }
                        } catch (OutOfMemoryError e) {
                            e.printStackTrace();
                            Log.d("111", "onPostExecute: DOWNLOAD_OOM");
                            Toast.makeText(this.context, DownloadManager.this.context.getString(R.string.error_download_oom), Toast.LENGTH_LONG).show();
                            if (DownloadManager.this.listener != null) {
                                DownloadManager.this.listener.onProgress(this.key, -1);
                            }
                            if (DownloadManager.this.adapterListeners != null) {
                                for (Object adapter : DownloadManager.this.adapterListeners.keySet()) {
                                    DownloadManager.this.adapterListeners.get(adapter).onProgress(this.key, -1);
                                }
                            }

                            //애널리틱스 로그 전송
                            String errMsg = "{'error':'Out of memory'}";
                            AnalyticsHelper.getInstance().logEvent("Download Failed", new Gson().fromJson(errMsg, Map.class));

                        }
                    }
                }
            }
        }

        /**
         * Runs on the main thread instead of onPostExecute once cancel has been called, including
         * cancellations from cancelAll.
         */
        @Override
        public void onCancelled() {
            this.wakeLock.release();
            this.lastProgress = 0;
            this.isRunning = false;
            // If cancelAll has already replaced the map, this remove does nothing.
            DownloadManager.this.downloadTasks.remove(this.key);
            // What a stopped download wrote must not count as downloaded.
            new File(this.savePath).delete();

            LogUtils.log(LogUtils.getTag(), "Destroy Activity Download Canceled ::: " + this.savePath);

            //리스너가 지정된 경우
            if (DownloadManager.this.listener != null) {
                //혹시 키가 비어있을 경우
                if (this.key != null) {
                    // Only the primary listener hears about a cancellation; adapter listeners are
                    // not called, and no analytics event is sent.
                    DownloadManager.this.listener.onProgress(this.key, -1);
                }
            }
        }
    }
}

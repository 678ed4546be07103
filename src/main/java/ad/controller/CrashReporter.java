/*
 * Sends error reports to a remote endpoint in the background, but only when the current cache mode
 * allows it. reportError packs the throwable's text and stack trace into a map and passes it to
 * send. Under a shared lock, send lazily starts a single background HandlerThread and posts the
 * upload there, so callers on any thread return at once. The upload serializes the map with the
 * environment's serializer and posts it through its HTTP client. Failures during setup or upload
 * are swallowed.
 */
package ad.controller;

import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import app.cache.config.CacheMode;

public class CrashReporter {
    public static final Object lock = new Object();
    public final static String TAG = "com.five_corp.ad.d0";
    public static Handler handler;
    public static HandlerThread thread;

    public static void reportError(Throwable e) {
        Map<String, String> map = new HashMap<>();
        map.put("err", e.toString());
        map.put("st", Log.getStackTraceString(e));
        send(map);
    }

    public static void send(final Map<String, String> data) {
        synchronized (lock) {
            // Reports are dropped entirely when the mode is null or its sendErrorLogs flag is off.
            CacheMode mode = AdEnvironmentFactory.getInstance().environment.cacheStore.getState().mode;
            if (mode != null && mode.sendErrorLogs) {
                try {
                    // Holding the lock makes this lazy creation happen once, even when calls
                    // arrive concurrently; the thread and handler are never quit here.
                    if (thread == null) {
                        thread = new HandlerThread(TAG);
                        thread.start();
                    }
                    if (handler == null) {
                        handler = new Handler(thread.getLooper());
                    }
                    // handle the request
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                AdEnvironment environment = AdEnvironmentFactory.getInstance().environment;
                                Uri.Builder builder = Uri.parse(AdsConfigurator.serverUrl).buildUpon();
                                builder.appendPath("ander");
                                String url = builder.toString();
                                String content = environment.serializer.serialize(data);
                                if (!environment.httpClient.post(url, content).success) {
                                    // ignore error
                                }
                            } catch (Throwable e) {
                                // ignore error
                            }
                        }
                    });
                } catch (Throwable e) {
                    // ignore error
                }
            }
        }
    }
}

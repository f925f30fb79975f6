/*
 * Speaks the reminder lines passed in by start intents, one utterance at a time, as a foreground
 * service with alarm audio. A partial wake lock is held for 65 seconds and the service stops
 * itself after 62 seconds. Lines that arrive before the speech engine is ready wait in the queue.
 * The queue drains 1.5 seconds after initialisation and again after each utterance finishes or
 * fails. The service stops once the queue is empty, the app's page is visible, initialisation
 * fails or a speak call is rejected.
 */
package asia.baleai.guava;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Locale;

/** Foreground service that speaks queued reminder lines while the app is not visible. */
public final class VoiceService extends Service {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ArrayDeque<String> queue = new ArrayDeque<>();
    private TextToSpeech tts;
    private PowerManager.WakeLock lock;
    private boolean ready, busy;
    private int serial;

    @Override public IBinder onBind(final Intent i) { return null; }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(2002, new Notification.Builder(this, "gx-watch")
                .setSmallIcon(R.drawable.ic_reminder).setContentTitle("示例果园 · 正在播报")
                .setContentText("点击查看待处理批次").setContentIntent(Reminder.open(this, 0L))
                .build());
        lock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK, "guava:briefvoice");
        lock.acquire(65_000L);
        // This self-stop falls inside the 65-second lock timeout, so the lock normally ends
        // through onDestroy.
        main.postDelayed(this::stopSelf, 62_000L);
        // The init callback is posted to the main looper so that all queue and flag state is
        // touched on one thread.
        tts = new TextToSpeech(getApplicationContext(), status -> main.post(() -> {
            // tts is null here if onDestroy ran before the engine finished initialising.
            if (tts == null) return;
            if (status != TextToSpeech.SUCCESS
                    || tts.setLanguage(Locale.SIMPLIFIED_CHINESE) < TextToSpeech.LANG_AVAILABLE) {
                stopSelf();
                return;
            }
            tts.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                public void onStart(final String id) {}
                // An error is handled like a completion, so one failed line does not stall the
                // rest of the queue.
                public void onError(final String id) { onDone(id); }
                public void onDone(final String id) {
                    main.post(() -> { busy = false; drain(); });
                }
            });
            ready = true;
            main.postDelayed(VoiceService.this::drain, 1_500L);
        }));
    }

    @Override
    public int onStartCommand(final Intent i, final int flags, final int startId) {
        final ArrayList<String> lines = i == null ? null : i.getStringArrayListExtra("lines");
        if (lines != null) queue.addAll(lines);
        // Before the engine is ready, the lines are only queued; the drain posted from the init
        // callback speaks them. While busy, onDone picks them up.
        if (ready && !busy) main.postDelayed(this::drain, 1_500L);
        return START_NOT_STICKY;
    }

    private void drain() {
        if (busy || !ready || tts == null) return;
        // Stop when the page is visible or nothing is left to say.
        if (MainActivity.visible || queue.isEmpty()) {
            stopSelf();
            return;
        }
        // busy allows only one outstanding utterance, even though QUEUE_ADD is used. Without it,
        // every drain call would stack lines in the engine, and the visibility check would come
        // too late to stop them.
        busy = true;
        if (tts.speak(queue.removeFirst(), TextToSpeech.QUEUE_ADD, null, "gx" + (++serial))
                != TextToSpeech.SUCCESS) stopSelf();
    }

    @Override
    public void onDestroy() {
        // Clears the pending 62-second stop and any delayed drain, so none of them runs against
        // the shut-down engine.
        main.removeCallbacksAndMessages(null);
        if (tts != null) {
            tts.stop();
            tts.shutdown();
            tts = null;
        }
        if (lock != null && lock.isHeld()) lock.release();
        super.onDestroy();
    }
}

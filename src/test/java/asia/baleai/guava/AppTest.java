/*
 * Runs the page, the alarm receiver and VoiceService together under Robolectric, with its shadows
 * standing in for alarms, notifications, toasts and the speech engine. Each test gets a freshly
 * set-up MainActivity, so visible starts true. The add helper fills the three fields, clicks the
 * add button and returns the list text. The speak helper starts VoiceService with two lines, fires
 * the engine's init callback by hand, advances the main looper 1.5 seconds and then requires the
 * service to have stopped itself. The static MainActivity.visible flag is shared by the page and
 * the service, and speak overwrites it.
 */
package asia.baleai.guava;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * setup drives the activity through create, start and resume, so onResume has already set
     * visible and drawn the list.
     */
    private final ActivityController<MainActivity> page = Robolectric.buildActivity(MainActivity.class).setup();
    private VoiceService voice;

    private TextView view(final int id) {
        return page.get().findViewById(id);
    }

    private String add(final String owner, final String due) {
        view(R.id.owner).setText(owner);
        view(R.id.due).setText(due);
        view(R.id.label).setText("B7");
        view(R.id.add).performClick();
        return view(R.id.list).getText().toString();
    }

    private List<String> speak(final boolean visible, final int status) {
        MainActivity.visible = visible;
        ShadowTextToSpeech.addLanguageAvailability(Locale.SIMPLIFIED_CHINESE);
        // startCommand(0, 1) passes no flags and start id 1.
        voice = Robolectric.buildService(VoiceService.class, new Intent().putStringArrayListExtra("lines",
                new ArrayList<>(List.of("a", "b")))).create().startCommand(0, 1).get();
        final TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The shadow engine never initialises by itself; the status passed here decides whether
        // VoiceService takes the success path or the failure path.
        shadowOf(tts).getOnInitListener().onInit(status);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_500L));
        assertTrue(shadowOf(voice).isStoppedBySelf());
        return shadowOf(tts).getSpokenTextList();
    }

    @Test
    public void pageListsBatchesWithTheirPhraseWhileVisibleAndRefusesAnEmptyDueTime() {
        // An empty due time fails to parse, so only the header remains and a toast is shown.
        assertEquals("待处理批次", add("admin", ""));
        assertEquals("出库时间无效", ShadowToast.getTextOfLatestToast());
        add("admin", "2099-01-01 08:00");
        // An empty owner shows as the duty-staff label, and a due time in the past gives an
        // overtime line.
        final String list = add("", "2020-01-01 08:00");
        System.out.println(list); // what the README's start command shows
        assertTrue(list.matches("待处理批次\n管理员 B7：还有 \\d+ 分钟出库.*\n值班员 B7：已超时 \\d+ 分钟.*"));
        assertTrue(MainActivity.visible);
        page.pause();
        assertTrue(!MainActivity.visible);
    }

    @Test
    public void firingPostsThePhraseWithATapOnThePageSpeaksTheAnnouncementAndSetsTheNextAlarm() throws Exception {
        add("admin", "2099-01-01 08:00");
        // Firing a shadow alarm does not move the clock, so re-arming works out the same 20-minute
        // mark again: 07:40 for an 08:00 due.
        final long next = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2099-01-01 07:40").getTime();
        final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        // Idling runs the broadcast, so the receiver has finished before its notification and
        // service are checked.
        shadowOf(Looper.getMainLooper()).idle();
        final Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("gx-watch", n.getChannelId());
        assertTrue(n.extras.getString(Notification.EXTRA_TEXT).matches("还有 \\d+ 分钟出库.*"));
        assertTrue(n.contentIntent.isImmutable());
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        final Intent started = shadowOf(app).getNextStartedService();
        assertEquals(VoiceService.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getStringArrayListExtra("lines").get(0).matches("请注意！管理员.*还有\\d+分钟.*B7。"));
        assertEquals(next, alarms.peekNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void voiceSpeaksTheLinesInOrderInTheForegroundThenStops() {
        assertEquals(List.of("a", "b"), speak(false, TextToSpeech.SUCCESS));
        assertEquals("gx-watch", shadowOf(voice).getLastForegroundNotification().getChannelId());
    }

    @Test
    public void voiceStopsSilentWhenThePageIsVisibleOrTheEngineFails() {
        assertTrue(speak(true, TextToSpeech.SUCCESS).isEmpty());
        // The second run replaces voice, so each call's assertions only cover its own service.
        assertTrue(speak(false, TextToSpeech.ERROR).isEmpty());
    }
}

/*
 * Robolectric tests that drive MainActivity on a simulated device that has a camera flash,
 * covering the torch, strobe, mute, siren, horn, clock, battery gauge, compass, star animation and
 * lifecycle cleanup. Before each test, the setup turns the flash feature on and the flash mode
 * off. It records every MediaPlayer as it is created, registers three sensors, and then builds the
 * activity through to resume. The helpers read drawable resource ids, the flash mode and the
 * newest player, and sense() pushes sensor events to every registered listener. The strobe changes
 * the flash mode off the test thread, so its tests poll and sleep in real time.
 */
package com.app.code1979.headlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimerTask;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Filled by the create listener in creation order, so its last entry is the newest player.
     * JUnit builds a new test instance for each test, so the list starts empty each time.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private ShadowSensorManager sensors;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void startOnDeviceWithFlash() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        // flashMode() later reads the mode back through Camera.open(), so each test starts from
        // off.
        Camera.open().getParameters().setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        // Gives every data source a 1000 ms duration and a zero preparation delay, so any raw
        // resource can be prepared and started without registering it first.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // The sensors are registered before the activity is built, so its lookups of these three
        // types find one.
        sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(SensorManager.class));
        for (int type : new int[] {Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_ORIENTATION}) {
            sensors.addSensor(ShadowSensor.newInstance(type));
        }
        // setup() runs the activity through create, start and resume, and makes it visible.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private ImageView image(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Gives the resource id the drawable was inflated from, which is compared with R.drawable ids.
     * This only works for drawables that come from resources.
     */
    private static int drawn(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private static String flashMode() {
        return Camera.open().getParameters().getFlashMode();
    }

    /**
     * Throws if no player has been created yet.
     */
    private ShadowMediaPlayer last() {
        return players.get(players.size() - 1);
    }

    private void touchHorn(int action) {
        // Touches at the origin, with the given action only; dispatchTouchEvent reaches the view's
        // touch listener.
        image(R.id.btnHandle).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    private void sense(int type, float... values) {
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(ShadowSensor.newInstance(type)).setValues(values).build());
    }

    /**
     * Polls up to 100 times at 20 ms, about 2 s in all, and then asserts so that a timeout fails
     * with the last mode seen.
     */
    private static void waitForFlashMode(String mode) throws InterruptedException {
        for (int i = 0; i < 100 && !mode.equals(flashMode()); i++) {
            Thread.sleep(20);
        }
        assertEquals(mode, flashMode());
    }

    @Test
    public void noFlashShowsErrorAndOkCloses() {
        // The feature is turned off only after the setup's activity exists, so only the second
        // activity built here sees a device without a flash.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, false);
        MainActivity noFlash = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Error", shadowOf(alert).getTitle().toString());
        assertEquals("Sorry, your device doesn't support flash light!", shadowOf(alert).getMessage().toString());

        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work that the click posts, so the finish can be seen.
        ShadowLooper.idleMainLooper();
        assertTrue(noFlash.isFinishing());
    }

    @Test
    public void torchTurnsOnAndOffWithClicks() {
        image(R.id.flashBtn).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, flashMode());
        assertEquals(R.drawable.flash_on, drawn(image(R.id.flashBtn)));
        assertEquals(R.raw.light_switch_on, last().getSourceResId());
        assertEquals(State.STARTED, last().getState());

        image(R.id.flashBtn).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, flashMode());
        assertEquals(R.drawable.flash_off, drawn(image(R.id.flashBtn)));
        assertEquals(R.raw.light_switch_off, last().getSourceResId());
        assertEquals(State.STARTED, last().getState());
    }

    @Test
    public void strobeFlipsTorchUntilStoppedOff() throws InterruptedException {
        image(R.id.btn_flicker).performClick();
        assertEquals(R.drawable.flicker_on, drawn(image(R.id.btn_flicker)));
        // Seeing torch, then off, then torch again proves at least one full flip cycle took place.
        waitForFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
        waitForFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        waitForFlashMode(Camera.Parameters.FLASH_MODE_TORCH);

        image(R.id.btn_flicker).performClick();
        assertEquals(R.drawable.flicker_off, drawn(image(R.id.btn_flicker)));
        // Stopping turns the torch off at once.
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, flashMode());
        // Waits 700 ms of real time and then checks that no later flip turned the torch back on.
        Thread.sleep(700);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, flashMode());
    }

    @Test
    public void flashButtonStopsStrobeAndLeavesTorchOn() throws InterruptedException {
        image(R.id.btn_flicker).performClick();
        image(R.id.flashBtn).performClick();
        assertEquals(R.drawable.flicker_off, drawn(image(R.id.btn_flicker)));
        assertEquals(R.drawable.flash_on, drawn(image(R.id.flashBtn)));
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, flashMode());
        Thread.sleep(700);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, flashMode());
    }

    @Test
    public void muteSilencesClicksHornAndSirenUntilUnmuted() {
        image(R.id.btn_sound).performClick();
        assertEquals(R.drawable.sound_off, drawn(image(R.id.btn_sound)));
        // The flash click below must create no player, so the count stays the same.
        int made = players.size();
        image(R.id.flashBtn).performClick();
        assertEquals(made, players.size());

        touchHorn(MotionEvent.ACTION_DOWN);
        // A muted horn still creates a honk player, but it is never started and the handle image
        // stays off.
        assertEquals(R.raw.honk, last().getSourceResId());
        assertFalse(last().getState() == State.STARTED);
        assertEquals(R.drawable.handle_off, drawn(image(R.id.btnHandle)));
        touchHorn(MotionEvent.ACTION_UP);

        image(R.id.sosBtn).performClick();
        ShadowMediaPlayer siren = last();
        assertEquals(R.raw.siren, siren.getSourceResId());
        assertFalse(siren.getState() == State.STARTED);

        image(R.id.btn_sound).performClick();
        assertEquals(R.drawable.sound_on, drawn(image(R.id.btn_sound)));
        // Unmuting starts the same siren player that SOS created while muted.
        assertEquals(State.STARTED, siren.getState());
    }

    @Test
    public void sosPlaysSirenInLoopUntilTurnedOff() {
        image(R.id.sosBtn).performClick();
        assertEquals(R.drawable.sos_on, drawn(image(R.id.sosBtn)));
        ShadowMediaPlayer siren = last();
        assertEquals(R.raw.siren, siren.getSourceResId());
        assertEquals(State.STARTED, siren.getState());
        // Simulates the end of playback. The completion listener must restart the player, which is
        // how the siren loops.
        siren.setState(State.PLAYBACK_COMPLETED);
        siren.invokeCompletionListener();
        assertEquals(State.STARTED, siren.getState());

        image(R.id.sosBtn).performClick();
        assertEquals(R.drawable.sos_off, drawn(image(R.id.sosBtn)));
        // END is the state after release(), so turning SOS off frees the player.
        assertEquals(State.END, siren.getState());
    }

    @Test
    public void hornHonksWhileHeld() {
        touchHorn(MotionEvent.ACTION_DOWN);
        ShadowMediaPlayer honk = last();
        assertEquals(R.raw.honk, honk.getSourceResId());
        assertEquals(State.STARTED, honk.getState());
        assertEquals(R.drawable.handle_on, drawn(image(R.id.btnHandle)));

        touchHorn(MotionEvent.ACTION_UP);
        assertEquals(R.drawable.handle_off, drawn(image(R.id.btnHandle)));
        assertEquals(State.END, honk.getState());
    }

    @Test
    public void clockShowsTimeDateAndDayAndRefreshesOnTick() {
        ((TextView) activity.findViewById(R.id.clock1)).setText("");
        activity.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        ShadowLooper.idleMainLooper();

        // Expects a 12-hour time with a trailing space, such as "07:05 ", and AM or PM in a
        // separate view.
        assertTrue(text(R.id.clock1).matches("(0[1-9]|1[0-2]):[0-5][0-9] "));
        assertTrue(text(R.id.clock2).matches("AM|PM"));
        assertEquals(new SimpleDateFormat("yyyy. MM. dd").format(new Date()), text(R.id.clock3));
        assertEquals(new SimpleDateFormat("E").format(new Date()), text(R.id.clock4));
    }

    @Test
    public void batteryGaugeShowsExactPercentageRedUnder30AndFulAt100() {
        // Each row holds the level, the scale, the shown percentage and the background. For
        // example, 45 of 50 shows 90. The background switches at the boundary: 30 keeps battery1
        // and 29 gets battery2. At 100 the text reads "ful".
        int[][] levelScalePercentColour = {
            {45, 50, 90, R.drawable.battery1}, {58, 100, 58, R.drawable.battery1},
            {30, 100, 30, R.drawable.battery1}, {29, 100, 29, R.drawable.battery2},
            {100, 100, 100, R.drawable.battery1}};
        TextView gauge = activity.findViewById(R.id.batteryLevel);
        for (int[] c : levelScalePercentColour) {
            activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                    .putExtra(BatteryManager.EXTRA_LEVEL, c[0]).putExtra(BatteryManager.EXTRA_SCALE, c[1]));
            ShadowLooper.idleMainLooper();
            assertEquals(c[2] == 100 ? "ful" : String.valueOf(c[2]), gauge.getText().toString());
            assertEquals(c[3], shadowOf(gauge.getBackground()).getCreatedFromResId());
        }
    }

    @Test
    public void compassTurnsToHeading() {
        // Gravity along z means the device lies flat. A field of (-30, 0, -30) gives a 90°
        // heading, and the dial is expected to turn from 0 to -90°.
        sense(Sensor.TYPE_ACCELEROMETER, 0f, 0f, 9.81f);
        sense(Sensor.TYPE_MAGNETIC_FIELD, -30f, 0f, -30f);
        RotateAnimation turn = (RotateAnimation) image(R.id.imageViewCompass).getAnimation();
        // RotateAnimation has no getters for its angles, so the private fields are read by
        // reflection, with a 0.5° tolerance.
        assertEquals(0f, (float) ReflectionHelpers.getField(turn, "mFromDegrees"), 0.5f);
        assertEquals(-90f, (float) ReflectionHelpers.getField(turn, "mToDegrees"), 0.5f);
        assertTrue(turn.getFillAfter());

        // A field along -y gives a 180° heading. The new turn must start at -90, where the last
        // one ended.
        sense(Sensor.TYPE_MAGNETIC_FIELD, 0f, -30f, -30f);
        turn = (RotateAnimation) image(R.id.imageViewCompass).getAnimation();
        assertEquals(-90f, (float) ReflectionHelpers.getField(turn, "mFromDegrees"), 0.5f);
        assertEquals(-180f, (float) ReflectionHelpers.getField(turn, "mToDegrees"), 0.5f);
    }

    @Test
    public void interferenceOutside25To65MicroteslaTurnsCompassRed() {
        // The two edges, 25 and 65, count as normal, while 24 and 66 just outside count as
        // interference. The vector (0, 0, s) has a magnitude of exactly s.
        float[] strengths = {24f, 25f, 65f, 66f};
        for (float strength : strengths) {
            sense(Sensor.TYPE_MAGNETIC_FIELD, 0f, 0f, strength);
            boolean interference = strength < 25f || strength > 65f;
            assertEquals(interference ? R.drawable.compass_round_red : R.drawable.compass_round_green,
                    drawn(image(R.id.compassSensor)));
            // Interference also shows an infinity sign; otherwise the view is empty.
            assertEquals(interference ? "\u221E" : "", text(R.id.infinite));
        }
    }

    @Test
    public void shootingStarRuns() {
        View star = activity.findViewById(R.id.starView);
        // A matching duration shows that the star runs the animation from R.anim.ani.
        assertEquals(AnimationUtils.loadAnimation(activity, R.anim.ani).getDuration(), star.getAnimation().getDuration());
    }

    @Test
    public void keepsScreenOnInPortraitAndReleasesSensorsCameraSirenStrobeAndReceiver() {
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        // The sensor listener is expected to follow pause and resume.
        assertTrue(sensors.hasListener(activity));
        controller.pause();
        assertFalse(sensors.hasListener(activity));
        controller.resume();
        assertTrue(sensors.hasListener(activity));

        // The camera is read from the private field before teardown, so its shadow can still be
        // checked after destroy.
        Camera camera = ReflectionHelpers.getField(activity, "mCamera");
        // The siren and the strobe are both running, so destroy has to stop each of them.
        image(R.id.sosBtn).performClick();
        ShadowMediaPlayer siren = last();
        image(R.id.btn_flicker).performClick();
        controller.pause().stop().destroy();
        assertTrue(shadowOf(camera).isReleased());
        assertEquals(State.END, siren.getState());
        // Timer.schedule throws IllegalStateException once the timer has been cancelled, which
        // shows destroy cancelled the strobe timer.
        assertThrows(IllegalStateException.class, () -> activity.bTimer.schedule(new TimerTask() {
            public void run() {}
        }, 1000));
        // No receiver for the time tick is left registered.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication())
                .getReceiversForIntent(new Intent(Intent.ACTION_TIME_TICK)).isEmpty());
    }
}

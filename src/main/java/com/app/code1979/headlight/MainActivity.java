/*
 * Runs a single flashlight screen that drives the camera torch, a timed flicker, a looping siren,
 * a honk button, a clock, a battery gauge and a compass. Button taps arrive in flashOnClick, which
 * routes them to torch toggling, flicker, mute and siren. Flicker ticks run on a Timer thread, so
 * every torch change goes through code holding the activity's lock. One broadcast receiver
 * refreshes the clock each minute and the battery gauge on each battery change. Between onResume
 * and onPause, sensor callbacks turn the compass image and colour its ring by field strength. When
 * the device has no flash, onCreate stops after an error dialog and leaves the camera, sensors and
 * receiver unset, which the lifecycle methods check for.
 */
package com.app.code1979.headlight;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.BatteryManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity implements SensorEventListener{
    // Flashlight
    private Camera mCamera = null;

    // Flashlight parameter
    private Camera.Parameters cameraParameters;

    // Flashlight status
    private String previousFlashMode = null;
    private String cameraOnOff = "on";
    private boolean hasFlash;

    /**
     * sMp plays the looping siren and is non-null only while SOS is on; hMp plays the honk and is
     * replaced on each press of the handle.
     */
    private MediaPlayer sMp,hMp;

    // UI
    ImageView flashBtn, btnFlicker, btnSound, sosBtn, btnHandle, compassSensor;
    private ImageView compassImage;
    TextView clockTextView1, clockTextView2, clockTextView3, clockTextView4, mTextLevel, infinite;
    private float currentDegree = 0f;

    // Sound
    MediaPlayer mp;

    // Flicker
    Timer bTimer;
    /**
     * True while flicker runs; the timer task reads it under the activity lock before each tick.
     */
    boolean blinkState;
    /**
     * A new task and Timer are made each time flicker starts, since a cancelled TimerTask cannot
     * be scheduled again.
     */
    BlinkOnOff blinkOnOff;

    // Battery level and clock updates
    BroadcastReceiver mBatteryRecv = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // ACTION_TIME_TICK arrives once a minute, and the only other action registered is the
            // battery change, so the else branch reads battery extras. Battery changes are sticky,
            // so the gauge fills as soon as the receiver is registered.
            if ((intent.getAction()).equals(Intent.ACTION_TIME_TICK)){
                clock();
            }
            else {
                showLevel(intent);
            }
        }
    };

    // Compass or Magnet
    private float azimuth = 0f; // degree
    /**
     * Angle the compass image was last rotated to, used as the start of the next rotation.
     */
    private float currentAzimuth = 0;
    private SensorManager mSensorManager;
    Sensor accelerometer;
    Sensor magnetometer;
    Sensor orientationType;
    /**
     * Latest accelerometer and magnetometer readings; each event replaces the array, and both feed
     * the rotation matrix.
     */
    private float[] mGravity = new float[3];
    private float[] mGeomagnetic = new float[3];
    /**
     * Length of the last magnetometer vector, truncated to an int.
     */
    private int magnitude;

    //Sound
    boolean soundOnOff, flashState;

    //Siren
    boolean sosState, soundState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and the layout so it applies to the views created
        // from them.
        setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        //Fixed screen
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        //AD
        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        // Check flash is available.
        hasFlash = getApplicationContext().getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
        // Without flash the method returns before the camera, views, receiver and sensor manager
        // are set up; onResume and onDestroy test mSensorManager for null to detect this. The
        // dialog's button closes the activity.
        if (!hasFlash) {
            // device doesn't support flash
            // Show alert message and close the application
            AlertDialog alert = new AlertDialog.Builder(MainActivity.this)
                    .create();
            alert.setTitle("Error");
            alert.setMessage("Sorry, your device doesn't support flash light!");
            alert.setButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // closing the application
                    finish();
                }
            });
            alert.show();
            return;
        }

        // Open camera, this will manage the strobe component of camera.
        mCamera = Camera.open();

        // Initializing UI compornent
        flashBtn = findViewById(R.id.flashBtn);
        btnFlicker = findViewById(R.id.btn_flicker);
        btnSound = findViewById(R.id.btn_sound);
        btnHandle = findViewById(R.id.btnHandle);
        sosBtn= findViewById(R.id.sosBtn);

        clockTextView1 = findViewById(R.id.clock1);
        clockTextView2 = findViewById(R.id.clock2);
        clockTextView3 = findViewById(R.id.clock3);
        clockTextView4 = findViewById(R.id.clock4);

        // Screen always on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Compass
        compassImage = findViewById(R.id.imageViewCompass);
        compassSensor = findViewById(R.id.compassSensor);

        // SensorManager
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

        // Compass
        accelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetometer = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        orientationType = mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);

        // Battery
        mTextLevel = findViewById(R.id.batteryLevel);

        infinite = findViewById(R.id.infinite);

        IntentFilter Intentfilter = new IntentFilter();
        Intentfilter.addAction(Intent.ACTION_TIME_TICK);
        Intentfilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        // One receiver takes both actions and is unregistered in onDestroy.
        registerReceiver(mBatteryRecv,Intentfilter);

        // Sound
        initMediaPlayer();

        // Car horn
        handleOnClick();

        // Clock
        clock();

        // ANIMATION
        shootingStar();

    }

    /**
     * A missing scale extra defaults to 100 and a missing level to 0. Below 30 percent the gauge
     * uses the second background, and 100 or more shows the text ful; for example level 14 of
     * scale 100 gives 14 with the low background.
     */
    public void showLevel(Intent intent){

        int scale  = intent.getIntExtra( BatteryManager.EXTRA_SCALE, 100 );
        int level  = intent.getIntExtra( BatteryManager.EXTRA_LEVEL, 0 );
        // Multiplying before the int division keeps the percentage exact, where dividing first
        // would give 0 below full. For example, level 45 and scale 50 give 90.
        int levelPercentage =  level * 100 / scale ;

        // 배터리 게이지 색 변환 기준
        if (levelPercentage < 30) { mTextLevel.setBackgroundResource(R.drawable.battery2); }
        else { mTextLevel.setBackgroundResource(R.drawable.battery1); }

        if (levelPercentage >= 100){
            mTextLevel.setText("ful");
        } else if (levelPercentage < 10){
            mTextLevel.setText(String.valueOf(levelPercentage));
        } else{
            mTextLevel.setText(String.valueOf(levelPercentage));
        }
    }

    /**
     * Click handler for the four buttons, dispatched by view id. The switch sound plays unless
     * muted, and it picks its clip from flashState before that flag changes.
     */
    public void flashOnClick(View v) {
        switch (v.getId()) {

            case R.id.flashBtn:
                flashOnOff();
                break;

            case R.id.btn_flicker:
                blinkState = !blinkState;

                if(!soundState){
                    playSound();
                }

                // Starting or stopping flicker clears flashState and shows the flash button as
                // off; the torch itself is left to the blink ticks or to reset.
                if (flashState == true) {
                    flashBtn.setImageResource(R.drawable.flash_off);
                    flashState = false;
                }

                if (blinkState == true) {
                    btnFlicker.setImageResource(R.drawable.flicker_on);
                    blinkOnOff = new BlinkOnOff();
                    bTimer = new Timer();
                    // The first tick comes after 300 ms, then one every 300 ms. Count 1 is odd so
                    // the first tick turns the torch off and count 2 turns it on, giving 300 ms
                    // off and 300 ms on.
                    bTimer.schedule(blinkOnOff, 300, 300);
                }
                else {
                    btnFlicker.setImageResource(R.drawable.flicker_off);
                    // Cancel before turning the torch off so no later tick can light it again.
                    blinkOnOff.cancel();
                    bTimer.cancel();
                    bTimer.purge();
                    blinkOnOff.reset();
                }
                break;

            case R.id.btn_sound:
                // soundState and soundOnOff start false and are flipped together, so both are true
                // while muted. Muting pauses a running siren; unmuting restarts it and keeps it
                // looping by starting it again on completion.
                soundState = !soundState;
                soundOnOff = !soundOnOff;

                if (soundState == true) {
                    btnSound.setImageResource(R.drawable.sound_off);

                    // sMp is null whenever SOS is off, so these checks skip the siren then.
                    if(sMp != null) {
                        sMp.pause();
                    }
                }
                else {
                    btnSound.setImageResource(R.drawable.sound_on);

                    if(sMp != null) {
                        if (soundOnOff == false) {
                            sMp.start();
                            sMp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                                @Override
                                public void onCompletion(MediaPlayer mp) {
                                    sMp.start();
                                }
                            });
                        }
                    }
                }
                break;

            case R.id.sosBtn :
                sosState = !sosState;

                if (sosState) {
                    sosBtn.setImageResource(R.drawable.sos_on);
                    // A new siren player is made on each SOS start and released when SOS stops.
                    // While muted it is created but only starts when sound is turned back on.
                    sMp = MediaPlayer.create(this,R.raw.siren);

                    if(!soundOnOff) {
                        sMp.start();
                        sMp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                sMp.start();
                            }
                        });
                    }
                }
                else {
                    sosBtn.setImageResource(R.drawable.sos_off);

                    if(sMp != null) {
                        sMp.release();
                        sMp = null;
                    }
                }

                break;
        }
    }

    private void handleOnClick(){
        btnHandle.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // True is returned only for down, up and cancel so this view keeps getting the rest
                // of the gesture. Other actions return false.
                boolean handled = false;

                if(event.getAction() == MotionEvent.ACTION_DOWN){
                    // A new honk player is made on each press, after the previous one is released,
                    // and released on lift or cancel. While muted it is still created but not
                    // started.
                    if (hMp != null) {
                        hMp.release();
                    }
                    hMp = MediaPlayer.create(MainActivity.this, R.raw.honk);

                    if (soundOnOff == false) {
                        btnHandle.setImageResource(R.drawable.handle_on);
                        hMp.seekTo(0);
                        hMp.start();
                    }
                    handled = true;
                }else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
                    // On lift the icon returns to off even when the press was muted, and the
                    // player is released; the next press makes a new one.
                    btnHandle.setImageResource(R.drawable.handle_off);

                    hMp.release();

                    handled = true;
                }
                return handled;
            }
        });
    }

    /**
     * Called at start and on each minute tick. Time uses a 12-hour clock with the AM/PM marker in
     * English, while date and weekday use the device locale; at 14:05 the views show 02:05 and PM.
     */
    private void clock(){
        DateFormat timeFormat = new SimpleDateFormat("hh:mm");
        DateFormat amPmFormat = new SimpleDateFormat("a", Locale.ENGLISH);
        DateFormat dayFormat = new SimpleDateFormat("E");
        DateFormat dateFormat = new SimpleDateFormat("yyyy. MM. dd");

        String time = timeFormat.format(Calendar.getInstance().getTime());
        String amPm = amPmFormat.format(Calendar.getInstance().getTime());
        String day = dayFormat.format(Calendar.getInstance().getTime());
        String date = dateFormat.format(Calendar.getInstance().getTime());

        clockTextView1.setText(time + " ");
        clockTextView2.setText(amPm);
        clockTextView3.setText(date);
        clockTextView4.setText(day);
    }

    /**
     * Starts the star animation from the ani resource on the star view.
     */
    private void shootingStar(){
        ImageView star = findViewById(R.id.starView);
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.ani);

        star.startAnimation(animation);
    }

    /**
     * hMp begins as an empty player so the first press has one to release.
     */
    private void initMediaPlayer() {
        hMp = new MediaPlayer();
    }

    /**
     * flashOn and flashOff change the mode only from the opposite state, so repeated calls do
     * nothing. Both hold the activity lock, the same one the blink task takes, so a tick and a
     * button press cannot change the camera at once.
     */
    public synchronized void flashOn() {
        Camera.Parameters mCameraParameter = mCamera.getParameters();

        if (mCameraParameter.getFlashMode().equals(Camera.Parameters.FLASH_MODE_OFF)) {
            mCameraParameter.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            mCamera.setParameters(mCameraParameter);
            mCamera.startPreview();
        }
    }

    public synchronized void flashOff() {
        Camera.Parameters mCameraParameter = mCamera.getParameters();

        if (mCameraParameter.getFlashMode().equals(Camera.Parameters.FLASH_MODE_TORCH)) {
            mCameraParameter.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            mCamera.setParameters(mCameraParameter);
            mCamera.startPreview();
        }
    }

    /**
     * While flicker runs, this stops the timer, whose reset turns the torch off, then lights the
     * torch steadily if flashState was false. Otherwise it toggles from the mode read at the
     * start: off goes to torch, torch goes to off, and any other mode leaves the camera unchanged.
     */
    public synchronized void flashOnOff() {
        Camera.Parameters mCameraParameter = mCamera.getParameters();
        String state = mCameraParameter.getFlashMode();

        // Sound
        if(!soundState){
            playSound();
        }

        if (blinkState == true) {
            blinkState = !blinkState;
            btnFlicker.setImageResource(R.drawable.flicker_off);

            blinkOnOff.cancel();
            bTimer.cancel();
            bTimer.purge();
            blinkOnOff.reset();

            if (flashState == false) {
                flashState = true;
                flashBtn.setImageResource(R.drawable.flash_on);

                mCameraParameter.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                mCamera.setParameters(mCameraParameter);
                mCamera.startPreview();
            }
        }
        else if (state.equals(Camera.Parameters.FLASH_MODE_OFF)) {
            flashState = true;
            flashBtn.setImageResource(R.drawable.flash_on);

            mCameraParameter.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            mCamera.setParameters(mCameraParameter);
            mCamera.startPreview();
        }
        else if (state.equals(Camera.Parameters.FLASH_MODE_TORCH)) {
            flashState = false;
            flashBtn.setImageResource(R.drawable.flash_off);

            mCameraParameter.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            mCamera.setParameters(mCameraParameter);
            mCamera.startPreview();
        }
    }

    // 사운드 출력
    private void playSound(){
        // Each call builds a new player and releases it in its completion listener. With
        // flashState true the switch-off clip plays, otherwise the switch-on clip.
        if(flashState ){

            mp = MediaPlayer.create(this,R.raw.light_switch_off);
        }else{

            mp = MediaPlayer.create(this,R.raw.light_switch_on);
        }
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
        mp.start();
    }

    /**
     * Timer task for flicker; count rises on every tick and its parity picks on or off.
     */
    private class BlinkOnOff extends TimerTask{
        int count = 0;

        public void run() {
            count++;
            // An exception thrown out of run() would end the Timer thread and stop all later
            // ticks, so camera errors are caught here. The activity's lock keeps the camera to one
            // thread at a time, and a tick that began before flicker was stopped does nothing.
            try {
                synchronized (MainActivity.this) {
                    if (blinkState) {
                        refresh();
                    }
                }
            }
            catch (RuntimeException re){

            }
        }

        /**
         * Even counts turn the torch on, odd counts turn it off.
         */
        private void refresh(){
            switch(count % 2) {
                case 0:
                    flashOn();
                    break;
                case 1:
                    flashOff();
                    break;
            }
        }

        /**
         * Called when flicker stops, so the torch is left off.
         */
        private void reset(){
            flashOff();
        }
    }

    /**
     * Rotates the compass image about its centre from the last azimuth to the new one. Both angles
     * are negated so the image turns against the heading; moving from 10 to 90 animates from -10
     * to -90 degrees. fillAfter holds the final angle after the 500 ms animation.
     */
    private void adjustArrow() {
        if(compassImage == null) {

            return;
        }
        Animation an = new RotateAnimation(-currentAzimuth, -azimuth,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);
        currentAzimuth = azimuth;

        an.setDuration(500);
        an.setRepeatCount(0);
        an.setFillAfter(true);

        compassImage.startAnimation(an);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Runs under the activity lock shared with the torch methods.
        synchronized (this) {
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                mGravity = event.values;
            }

            if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                mGeomagnetic = event.values;
            }

            // Only the three registered sensor types reach the recompute below; any other type
            // returns early. A magnetometer event also rates the field: its vector length outside
            // 25 to 65 shows the red ring and an infinity sign. For example, readings of 30, 0 and
            // 40 give 50, so the ring is green and the sign is cleared.
            switch (event.sensor.getType()) {
                case Sensor.TYPE_ACCELEROMETER:
                    break;

                case Sensor.TYPE_MAGNETIC_FIELD:
                    magnitude = (int) Math.sqrt(event.values[0] * event.values[0] + event.values[1] * event.values[1] +
                            + event.values[2] * event.values[2]);

                    if (magnitude < 25 || magnitude > 65) {
                        compassSensor.setImageResource(R.drawable.compass_round_red);
                        infinite.setText("\u221E");
                    }
                    else {
                        compassSensor.setImageResource(R.drawable.compass_round_green);
                        infinite.setText("");
                    }
                    break;

                // Orientation events only trigger a recompute from the stored readings; their own
                // values are not read.
                case Sensor.TYPE_ORIENTATION:
                    break;

                default:
                    return;
            }

            float R[] = new float[9];
            float I[] = new float[9];
            // getRotationMatrix returns false when the readings cannot give a rotation, and the
            // arrow then stays where it was.
            boolean success = SensorManager.getRotationMatrix(R, I, mGravity, mGeomagnetic);

            if (success) {
                float orientation[] = new float[3];
                SensorManager.getOrientation(R, orientation);
                // at this point, orientation contains the azimuth(direction), pitch and roll values.
                azimuth = (float) Math.toDegrees(orientation[0]);
                // toDegrees gives -180 to 180; adding 360 and taking the remainder maps it into 0
                // up to 360, so -90 becomes 270 and 45 stays 45.
                azimuth = (azimuth + 360) % 360;
                adjustArrow();
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Rounds to two decimals by formatting and parsing back; Locale.US keeps the decimal separator
     * a dot so parsing works, for example 3.14159 becomes 3.14.
     */
    public double cut2(double orig) {
        return Double.parseDouble(String.format(Locale.US, "%.2f", orig));
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Opens the camera again only when none is held.
        if (mCamera == null) {
            mCamera = Camera.open();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Not set up when the device has no flash
        if (mSensorManager == null) {
            return;
        }
        // All three listeners are registered at game rate here and removed together in onPause, so
        // compass updates run only between resume and pause.
        mSensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
        mSensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_GAME);
        mSensorManager.registerListener(this, orientationType, SensorManager.SENSOR_DELAY_GAME);
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Battery and clock receiver, registered only when onCreate set up the sensors too
        if(mSensorManager != null){
            unregisterReceiver(mBatteryRecv);
        }

        // Flicker
        if(bTimer != null){
            bTimer.cancel();
        }

        // Flashlight
        if(mCamera != null){
            mCamera.release();
            mCamera = null;
        }

        // Sound
        if(hMp != null){
            hMp.release();
            hMp = null;
        }

        if(mp != null){
            mp.release();
            mp = null;
        }

        if(sMp != null){
            sMp.release();
            sMp = null;
        }
    }
}

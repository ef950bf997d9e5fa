/*
 * Shows a splash layout and initialises MusicEngine.getInstance() with the device's output audio
 * settings. After splashDelay it opens ChooseTaalActivity and finishes itself.
 */
package com.evderio.rhythmpaid;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

import com.evderio.rhythm.MusicEngine;

public class SplashActivity extends AppCompatActivity {

    private final int splashDelay = 3000;//3 seconds delay

    private void initEngine(){

        String sampleRate = null;
        String bufferSize = null;
        // The output properties need API 17. Below that, or when the service or a property is
        // null, the defaults 44100 and 512 apply.
        if(Build.VERSION.SDK_INT>=17){
            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if(am != null){
                sampleRate = am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
                bufferSize = am.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
            }
        }

        //default values
        if(bufferSize == null) bufferSize = "512";
        if(sampleRate == null) sampleRate = "44100";

        // For example, a device reporting 48000 and 192 gives {48000, 192}, with sample rate first
        // and buffer size second, the order passed to init.
        long[] audioConfig = {Integer.parseInt(sampleRate), Integer.parseInt(bufferSize)};
        //get audio params and instantiate music engine

        MusicEngine m =  MusicEngine.getInstance();
        m.init(getPackageResourcePath(), audioConfig);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        initEngine();
        //delay loading next activity for Splash Screen to be visible
        Handler handler = new Handler();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                Intent in = new Intent(SplashActivity.this, ChooseTaalActivity.class);
                startActivity(in);
                // finish drops the splash from the back stack, so Back from the next screen does
                // not return here.
                finish();
            }
        }, splashDelay);
    }


}

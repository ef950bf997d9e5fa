/*
 * Exposes native audio-engine calls through one shared instance created when the class loads.
 * Callers go through getInstance, and every method here hands its arguments straight to the native
 * library.
 */
package com.evderio.rhythm;

/**
 * A singleton wrapper for the Superpowered native code
 */
public class MusicEngine {

    static {
        // Runs once when the class is first loaded, so the library is bound before any native
        // method can run; if it cannot be found, loading the class fails with
        // UnsatisfiedLinkError.
        System.loadLibrary("SuperpoweredExample");
    }

    // Bind to singleton
    private static MusicEngine instance = new MusicEngine();

    private MusicEngine() {}

    // Returns singleton class instance
    public static MusicEngine getInstance() {
        return instance;
    }

    public native void init(String apkPath, long[] offsetAndLength);
    public native void onPlayPause(boolean play);
    public native void onChangeVolume(int fxSliderValue, int bandSliderValue);
    public native void setPlayers(String apkPath, long[] offsetAndLength);
    public native void setTempo(int deckIndex, float value);
    public native double getDurationMs();
    public native double getPositionMs();
    public native void setPitchB(int value);
    public native void setPitch(int value);
    public native void setSeekTo(double value);

}

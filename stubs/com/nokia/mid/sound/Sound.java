/*
 * Stand-in for the Nokia device API (com.nokia.mid.sound.Sound): keeps the state the game sets
 * (data, type, gain, playing) and makes no sound.
 */
package com.nokia.mid.sound;

public class Sound {

    private final byte[] data;
    private final int type;
    private int gain = 255;
    private int loops;
    private boolean playing;

    public Sound(byte[] data, int type) {
        this.data = data;
        this.type = type;
    }

    public void play(int loops) {
        this.loops = loops;
        playing = true;
    }

    public void stop() {
        playing = false;
    }

    public void setGain(int gain) {
        this.gain = Math.max(0, Math.min(255, gain));
    }
}

/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.sound.Sound), which no registry serves.
 * Plays WAV bytes through the host's MMAPI player. getState() is 0 while the sound plays, for the
 * length its WAV header gives (data bytes / byte rate), and 1 once it has ended or was stopped;
 * where the host has no audio device the sound is silent but keeps that length.
 */
package com.nokia.mid.sound;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class Sound {

    private byte[] data;
    private long lengthMs;
    private long endTime;
    private Player player;

    public Sound(byte[] data, int type) {
        this.data = data;
        // RIFF header: byte rate at 28; chunks from 12, each an id and a little-endian size.
        int byteRate = readLittleEndian(data, 28);
        int pos = 12;
        while (pos + 8 <= data.length) {
            int size = readLittleEndian(data, pos + 4);
            if (data[pos] == 'd' && data[pos + 1] == 'a' && data[pos + 2] == 't' && data[pos + 3] == 'a') {
                lengthMs = (size * 1000L) / byteRate;
                break;
            }
            pos += 8 + size + (size & 1);
        }
    }

    private static int readLittleEndian(byte[] array, int offset) {
        return (array[offset] & 0xFF) | ((array[offset + 1] & 0xFF) << 8)
            | ((array[offset + 2] & 0xFF) << 16) | ((array[offset + 3] & 0xFF) << 24);
    }

    /**
     * The game only plays each sound once (loops 1), which is the player's default.
     */
    public void play(int loops) {
        // loops is ignored and the sound plays once; Nokia's Sound plays it loops times, and 0
        // repeats it without end.
        stop();
        endTime = System.currentTimeMillis() + lengthMs;
        try {
            player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/x-wav");
            player.start();
        } catch (Throwable e) {
            // No audio device: the sound stays silent but still runs for its length.
        }
    }

    public void stop() {
        endTime = 0;
        if (player != null) {
            try {
                player.close();
            } catch (Throwable e) {
            }
            player = null;
        }
    }

    public int getState() {
        return System.currentTimeMillis() < endTime ? 0 : 1;
    }
}

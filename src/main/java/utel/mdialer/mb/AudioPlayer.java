/*
 * Plays 16-bit mono PCM at 8000 Hz on the voice-call stream from a byte queue that other threads
 * fill. The constructor starts a thread running run(), which fetches the AudioManager and builds
 * the AudioTrack, and blocks until run() clears iLocked. Producers append through
 * ReadOrWriteBuffer(false, ...) and the thread drains the queue through ReadOrWriteBuffer(true,
 * ...) every 50 ms; both calls are synchronized on the instance. Stop() clears iRunning and waits
 * briefly for the thread to release the track and set iStopped.
 */
package utel.mdialer.mb;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.util.Log;

public class AudioPlayer implements Runnable {
    public String iPlayTargetStr = "";
    private volatile boolean iRunning = false;
    private volatile boolean iStopped = false;
    private AudioManager iAudioManager = null;
    private Context iContext = null;
    private SmoothDialer iActivity = null;
    private AudioTrack iAudioTrack = null;
    
    /**
     * Backing store of 160000 bytes, ten seconds at 16000 bytes per second; only the first
     * iPlayBufSizeMax bytes are used.
     */
    private byte[] iPlayBuf = new byte[160000];
    private int iPlayBufSize = 0;
    /**
     * Queue cap in bytes; the default 16000 holds one second of 8000 Hz 16-bit mono audio (8000
     * samples × 2 bytes).
     */
    private int iPlayBufSizeMax = 16000;
    /**
     * 2 while run() is still setting up, 0 once the constructor may return.
     */
    private volatile int iLocked = 2;

    public AudioPlayer(SmoothDialer main_activity, Context context) {
        iActivity = main_activity;
        iContext = context;

        // initialize running state
        iRunning = true;
        // start looping for play audio
        Thread t = new Thread(this);
        iLocked = 2;
        t.start();
        // Blocks the caller until run() has set up the AudioTrack, or failed to, and cleared
        // iLocked, so the player exists before any data is queued.
        while (iLocked != 0) {
            try {
                Thread.sleep(50);
            } catch (Exception e) {}
        }
        iLocked = 0;
    }

    public void Stop() {
        iRunning = false;
        // Waits at most ten 50 ms sleeps, about 500 ms, for run() to set iStopped, and returns
        // either way.
        for (int i = 0; i < 10; i++) {
            if (iStopped) break;
            // sleep for a while before continue checking
            try {
                Thread.sleep(50);
            } catch (Exception e) {}
        }
    }

    /**
     * Reports false until run() has fetched the AudioManager, or when the query throws.
     */
    public boolean IsLoudSpeaker()
    {
        boolean loud_speaker = false;
        if (iAudioManager != null) {
            try {
                loud_speaker = iAudioManager.isSpeakerphoneOn();
            } catch (Exception e) {}
        }
        return loud_speaker;
    }

    public void SetLoudSpeaker(boolean b_on)
    {
        if (iAudioManager != null) {
            try {
                iAudioManager.setSpeakerphoneOn(b_on);
            } catch (Exception e) {
                Log.d("wali loud speaker error", e.getMessage());
            }
        }
    }

    public boolean IsBlueToothSpeaker()
    {
        boolean bluetooth_on = false;
        if (iAudioManager != null) {
            try {
            	bluetooth_on = iAudioManager.isBluetoothA2dpOn();
            } catch (Exception e) {}
        }
        return bluetooth_on;
    }

    public void SetBlueToothSpeaker(boolean b_on)
    {
        if (iAudioManager != null) {
            try {
            	iAudioManager.setBluetoothA2dpOn(b_on);
            } catch (Exception e) {
                Log.d("wali loud speaker error", e.getMessage());
            }
        }
    }

    /**
     * Each unit of max_size becomes 16 bytes, one millisecond at the rate run() plays: 500 gives
     * 8000 bytes, and anything above 10000 is clamped to the 160000-byte array. Queued audio is
     * discarded.
     */
    public synchronized void ResizeAudioBuffer(int max_size) {
    	iPlayBufSizeMax = max_size * 16;
    	if (iPlayBufSizeMax > iPlayBuf.length) iPlayBufSizeMax = iPlayBuf.length;
    	iPlayBufSize = 0;
    }

    /**
     * With is_read true it copies up to len bytes from the front into dt, shifts the rest down and
     * returns 0 when empty; with false it appends from dt and returns the count kept.
     */
    public synchronized int ReadOrWriteBuffer(boolean is_read, byte[] dt, int len) {
        int read_or_write_len = 0;
        if (is_read) {
            // read audio buffer with one shot mode only
            if (iPlayBufSize > 0) {
                if (len > iPlayBufSize) {
                	len = iPlayBufSize;
                }
                System.arraycopy(iPlayBuf, 0, dt, 0, len);
                if (iPlayBufSize > len) {
                	System.arraycopy(iPlayBuf, len, iPlayBuf, 0, iPlayBufSize - len);
                }
                iPlayBufSize -= len;
                read_or_write_len = len;
            }
        } else {
            // write audio buffer with append mode only
            if (len > iPlayBufSizeMax) {
                len = iPlayBufSizeMax;
            }
            // When full, the oldest bytes are dropped to make room: with a cap of 16000, 15000
            // queued and 3200 incoming, delete_len is 2200, the remaining 12800 move to the front
            // and the queue ends at 16000.
            if (iPlayBufSize + len > iPlayBufSizeMax) {
                int delete_len = iPlayBufSize + len - iPlayBufSizeMax;
                // delete_len equals iPlayBufSize only when everything queued is dropped, and then
                // no shift is needed.
                if (delete_len < iPlayBufSize) {
                	System.arraycopy(iPlayBuf, delete_len, iPlayBuf, 0, iPlayBufSize - delete_len);
                }
                iPlayBufSize -= delete_len;
            }
            System.arraycopy(dt, 0, iPlayBuf, iPlayBufSize, len);
            iPlayBufSize += len;
            read_or_write_len = len;
        }
        return read_or_write_len;
    }

    @Override
    public void run()
    {
        // run the playback thread at urgent audio priority
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

        iAudioManager = (AudioManager)iContext.getSystemService(Context.AUDIO_SERVICE);
        int native_sample_rate = 8000;
        int play_buf_unit = AudioTrack.getMinBufferSize(
                        native_sample_rate,
                        AudioFormat.CHANNEL_OUT_MONO,
                        AudioFormat.ENCODING_PCM_16BIT);

        // round the buffer unit up to a multiple that covers 3200 bytes
        if (play_buf_unit < 3200) {
        	// A minimum of 1024 gives 3200 % 1024 = 128, so the unit becomes 1024 + 3072 = 4096;
        	// 640 divides 3200 and gives 3200; minimums of 3200 or more are kept. A negative error
        	// code leaves a zero remainder and also yields 3200.
        	if (3200 % play_buf_unit != 0)
        		play_buf_unit += 3200 - 3200 % play_buf_unit;
        	else
        		play_buf_unit = 3200;
        }
        // MODE_IN_COMMUNICATION exists from Honeycomb on; older releases stay in normal mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        	iAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        else
        	iAudioManager.setMode(AudioManager.MODE_NORMAL);

        try {
        	iAudioTrack = new AudioTrack(
					AudioManager.STREAM_VOICE_CALL,
					native_sample_rate,
					AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT,
					play_buf_unit * 2,
					AudioTrack.MODE_STREAM);
        } catch (Exception e) {
        	// Without a track nothing can play: restore the mode and release the waiting constructor.
        	iAudioManager.setMode(AudioManager.MODE_NORMAL);
        	iStopped = true;
        	iLocked = 0;
        	return;
        }

        // Playback starts on the earpiece with the listed streams at maximum volume;
        // SetLoudSpeaker can switch it later.
        iAudioManager.setSpeakerphoneOn(false);
        try {
        	iAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, iAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), 0);
        	iAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, iAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), 0);
        	iAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, iAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
        	iAudioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, iAudioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM), 0);
        } catch (Exception e) {}
        iAudioTrack.setPlaybackRate(native_sample_rate);
        // Clearing the lock only now means the track and AudioManager exist before the constructor
        // returns to callers of the speaker methods.
        iLocked = 0;

        byte[] play_buf = new byte[play_buf_unit];
        while (iRunning)
        {
            // sleep for a while before continue checking
            try {
                Thread.sleep(50);
            } catch (Exception e) {}
            // Each pass drains at most four chunks; with a 3200-byte unit that is 12800 bytes, 800
            // ms of audio, so one pass can move far more than the 50 ms it slept.
            for (int i = 0; i < 4; i++) {
           	    // get audio data from input queue
                int play_len = ReadOrWriteBuffer(true, play_buf, play_buf.length);
                // An empty queue ends the pass early, so play() is reached only when there is data
                // to write.
                if (play_len <= 0) {
               	    break;
                }

                // start playback before the first write if not already playing
                if (i == 0 && iAudioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
               	    try {
               		    iAudioTrack.play();
               		    Thread.sleep(50);
               	    } catch (Exception e) {}
                }

                iAudioTrack.write(play_buf, 0, play_len);
            }
        }

        // Teardown runs on this thread once iRunning is false; iStopped is set last so Stop()
        // returns only after the track is released and the mode restored.
        if (iAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
            iAudioTrack.stop();
        }
        iAudioTrack.release();
        iAudioManager.setMode(AudioManager.MODE_NORMAL);
        iStopped = true;
    }
}

/*
 * Captures 16-bit mono PCM at 8000 Hz from the microphone into a one-second byte queue that other
 * threads drain. The constructor starts a thread running run(), which builds the AudioRecord,
 * tries to enable acoustic echo cancellation and clears iLocked so the constructor can return. The
 * thread then polls every 50 ms and captures only while the public iRecording flag is true,
 * appending each read through ReadOrWriteBuffer(false, ...); consumers take data with
 * ReadOrWriteBuffer(true, ...), both synchronized on the instance. Stop() clears iRunning and
 * waits up to about 500 ms for the thread to release the recorder.
 */
package utel.mdialer.mb;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.os.Build;

public class AudioRecorder implements Runnable {

    private volatile boolean iRunning = false;
    private volatile boolean iStopped = false;
    /**
     * Gates capture: while false the thread only sleeps and polls.
     */
    public volatile boolean iRecording = false;
    /**
     * True only if an echo canceler was created, is available and reports itself enabled.
     */
    public boolean iAecEnabled = false;
    private AudioManager iAudioManager = null;
    private Context iContext = null;
    private SmoothDialer iActivity = null;
    private AudioRecord iAudioRecord = null;
    int iBufSize = 0;

    /**
     * Queue of at most 16000 bytes, one second of 8000 Hz 16-bit mono audio; older bytes are
     * dropped when it overflows.
     */
    private byte[] iRecordBuf = new byte[16000];
    private int iRecordBufSize = 0;
    private volatile int iLocked = 2;

    public AudioRecorder(SmoothDialer main_activity, Context context) {
        iActivity = main_activity;
        iContext = context;

        // initialize running state
        iRunning = true;
        // start thread
        Thread t = new Thread(this);
        iLocked = 2;
        t.start();
        // Blocks the caller in 100 ms steps until run() has tried to build the recorder.
        while (iLocked != 0) {
            try {
                Thread.sleep(100);
            } catch (Exception e) {}
        }
    }

    public void Stop() {
        iRunning = false;
        for (int i = 0; i < 10; i++) {
            if (iStopped) break;
            // sleep for a while before continue checking
            try {
                Thread.sleep(50);
            } catch (Exception e) {}
        }
    }

    /**
     * Only empties the queue; capacity stays at the array length whatever max_size is.
     */
    public synchronized void ResizeAudioBuffer(int max_size) {
    	iRecordBufSize = 0;
    }

    public synchronized int ReadOrWriteBuffer(boolean is_read, byte[] dt, int len) {
        int read_or_write_len = 0;
        if (is_read) {
            // read audio buffer with one shot mode only
            if (iRecordBufSize > 0) {
                if (len > iRecordBufSize) {
                	len = iRecordBufSize;
                }
                System.arraycopy(iRecordBuf, 0, dt, 0, len);
                if (iRecordBufSize > len) {
                	System.arraycopy(iRecordBuf, len, iRecordBuf, 0, iRecordBufSize - len);
                }
                iRecordBufSize -= len;
                read_or_write_len = len;
            }
        } else {
            // write audio buffer with append mode only
            if (len > iRecordBuf.length) {
                len = iRecordBuf.length;
            }
            // Overflow drops the oldest bytes: 15000 queued plus 3200 read gives delete_len 2200,
            // leaving 12800 before the append fills it to 16000.
            if (iRecordBufSize + len > iRecordBuf.length) {
                int delete_len = iRecordBufSize + len - iRecordBuf.length;
                if (delete_len < iRecordBufSize) {
                	System.arraycopy(iRecordBuf, delete_len, iRecordBuf, 0, iRecordBufSize - delete_len);
                }
                iRecordBufSize -= delete_len;
            }
            System.arraycopy(dt, 0, iRecordBuf, iRecordBufSize, len);
            iRecordBufSize += len;
            read_or_write_len = len;
        }
        return read_or_write_len;
    }

    @Override
    public void run()
    {
        // run the recording thread at audio priority
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);

        int native_sample_rate = 8000;
        int record_buf_unit = AudioRecord.getMinBufferSize(
                        native_sample_rate,
                        AudioFormat.CHANNEL_IN_DEFAULT,
                        AudioFormat.ENCODING_PCM_16BIT);

        // round the buffer unit up to a multiple that covers 3200 bytes
        if (record_buf_unit < 3200) {
        	if (3200 % record_buf_unit != 0)
        		record_buf_unit += 3200 - 3200 % record_buf_unit;
        	else
        		record_buf_unit = 3200;
        }

        int api_level = Build.VERSION.SDK_INT;
        // VOICE_COMMUNICATION exists from Honeycomb on; earlier releases record from the plain
        // microphone.
        int audio_source = MediaRecorder.AudioSource.MIC;
        if (api_level >= Build.VERSION_CODES.HONEYCOMB)
        	audio_source = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
        iAecEnabled = false;
        try {
        	iAudioRecord = new AudioRecord(
				audio_source,
				native_sample_rate,
				AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT,
				record_buf_unit * 2);
        	// AcousticEchoCanceler needs Jelly Bean and is bound to this recorder's session id so
        	// it processes this capture.
        	if (api_level >= Build.VERSION_CODES.JELLY_BEAN)
        	{
        		AcousticEchoCanceler aec = AcousticEchoCanceler.create(iAudioRecord.getAudioSessionId());
        		if (aec != null && AcousticEchoCanceler.isAvailable()) {
        			aec.setEnabled(true);
        			if (aec.getEnabled()) {
        				iAecEnabled = true;
        			}
        		}
        	}
        } catch (Exception e) {}
        try {
        	iAudioManager.setStreamVolume(audio_source, iAudioManager.getStreamMaxVolume(audio_source), 0);
        } catch (Exception e) {}
        iLocked = 0;

        iRecording = false;
        byte[] record_buf = new byte[record_buf_unit];
        while (iRunning)
        {
            // sleep for a while before continue checking
            try {
                Thread.sleep(50);
            } catch (Exception e) {}
            // A recorder that could not be built records nothing.
            if (iRecording && iAudioRecord != null)
            {
                // initiate audio recording
        		if (iAudioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
        			try {
        				iAudioRecord.startRecording();
        			} catch (Exception e) {}
        			continue;
        		}
                // get audio data from input buffer
            	int record_len = iAudioRecord.read(record_buf, 0, record_buf_unit);
            	// Negative error codes and empty reads are not queued.
            	if (record_len > 0) {
            		ReadOrWriteBuffer(false, record_buf, record_len);
            	}
            }
        }

        // stop() is called only if capture started; release() runs for any built recorder, and
        // iStopped is then set so Stop() can return.
        if (iAudioRecord != null) {
            if (iAudioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                iAudioRecord.stop();
            }
            iAudioRecord.release();
        }
        iStopped = true;
    }
}

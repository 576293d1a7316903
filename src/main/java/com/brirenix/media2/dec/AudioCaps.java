/*
 * Probes the microphone for a recording setup that AudioRecord accepts. getBestRecordConfig tries
 * candidate sample rates, PCM encodings and channel layouts in nested order and returns the first
 * one that initializes. It builds a throwaway recorder for each candidate and releases it before
 * moving on or returning.
 */
package com.brirenix.media2.dec;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

public class AudioCaps {

    private static final String TAG = AudioCaps.class.getSimpleName();

    public static class SupportedRecordConfig {
        public int channelsConfig;
        public int pcmBytesScheme;
        public int sampleRate;
        public int channelsNum;

    }

    public static SupportedRecordConfig getBestRecordConfig() {
        // Array order is preference order: 44100 Hz with 16-bit PCM is tried first, then 44100
        // with the default encoding, then 48000, and so on.
        int[] sampleRates = {44100, 48000, 47250, 32000, 22050, 16000, 11025, 8000};
        int[] pcmBytesSchemes = {AudioFormat.ENCODING_PCM_16BIT, AudioFormat.ENCODING_DEFAULT};
        int[] channelsConfigs = {AudioFormat.CHANNEL_IN_MONO};


        for (int sampleRate : sampleRates) {
            for (int pcmBytesScheme : pcmBytesSchemes) {
                for (int channelsConfig : channelsConfigs) {
                    try {
                        // A negative value is an error code for an unsupported combination, so
                        // that candidate is skipped without building a recorder.
                        int buffersize = AudioRecord.getMinBufferSize(sampleRate, channelsConfig, pcmBytesScheme);
                        if (buffersize < 0) {
                            continue;
                        }
                        AudioRecord rec = new AudioRecord(MediaRecorder.AudioSource.MIC,
                                sampleRate, channelsConfig, pcmBytesScheme, buffersize);
                        if (rec.getState() == AudioRecord.STATE_INITIALIZED) {
                            SupportedRecordConfig result = new SupportedRecordConfig();
                            result.sampleRate = sampleRate;
                            result.channelsConfig = channelsConfig;
                            // channelsConfigs holds only CHANNEL_IN_MONO, so channelsNum is always
                            // 1 here; only a stereo entry would map to 2.
                            result.channelsNum = channelsConfig == AudioFormat.CHANNEL_IN_STEREO ? 2 : 1;
                            result.pcmBytesScheme = pcmBytesScheme;
                            // Released before returning so the probe does not keep holding the
                            // microphone.
                            rec.release();
                            return result;
                        } else {
                            rec.release();
                        }
                    } catch (Exception e) {

                    }

                } //~for channels config

            } //~for bit schemes

        } // ~for sample rate.
        // Reached only when no combination initializes; callers must handle null.
        return null;

    }


}

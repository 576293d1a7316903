package com.brirenix.media2.mux;

import com.brirenix.common.MpegFileMerge;
import com.brirenix.media2.log.MLogger;
import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;
import com.googlecode.mp4parser.authoring.tracks.MP3TrackImpl;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Collects H.264 (Annex-B) and AAC access units in two temporary files under tmpDir and, on
 * finishMuxing(), muxes them with MpegFileMerge into the destination MP4. AAC units are stored
 * with ADTS headers made from setAudioFormat() or, when that is not called, from the
 * AudioSpecificConfig that always comes as the first audio unit (encoder output or the
 * pass-through csd-0). With a music path (mp3), the music, cut to the video's length, is the
 * audio track instead of the recorded sound.
 */
public class BabyMpeg4Muxer {
    private static final String TAG = "BabyMpeg4Muxer";

    private static final int[] SAMPLE_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000,
            22050, 16000, 12000, 11025, 8000, 7350};

    private String mDstPath;
    private String mMusicPath;
    private File mH264File;
    private File mAACFile;
    private OutputStream mH264Out;
    private OutputStream mAACOut;

    private boolean mAudioFormatSet = false;
    private boolean mAudioConfigSeen = false;
    private int mAACObjectType, mSampleRateIndex, mChannels;

    public BabyMpeg4Muxer(String dstMp4Path, String tmpDir, String musicPath) {
        mDstPath = dstMp4Path;
        mMusicPath = musicPath;
        long stamp = System.nanoTime();
        mH264File = new File(tmpDir, "mux_" + stamp + ".h264");
        mAACFile = new File(tmpDir, "mux_" + stamp + ".aac");
        try {
            mH264Out = new BufferedOutputStream(new FileOutputStream(mH264File));
            mAACOut = new BufferedOutputStream(new FileOutputStream(mAACFile));
        } catch (IOException e) {
            MLogger.log(TAG, "BabyMpeg4Muxer() : cannot create temporary files", e);
        }
    }

    public synchronized void feedVideoAU(ByteBuffer au) {
        write(mH264Out, null, au);
    }

    public synchronized void feedAudioAU(ByteBuffer au) {
        if (au == null) {
            return;
        }
        ByteBuffer b = au.duplicate();
        if (!mAudioConfigSeen) {
            // AudioSpecificConfig: 5 bits object type, 4 bits sample rate index, 4 bits channels
            mAudioConfigSeen = true;
            if (!mAudioFormatSet && b.remaining() >= 2) {
                int b0 = b.get(b.position()) & 0xFF;
                int b1 = b.get(b.position() + 1) & 0xFF;
                mAACObjectType = b0 >> 3;
                mSampleRateIndex = ((b0 & 7) << 1) | (b1 >> 7);
                mChannels = (b1 >> 3) & 0x0F;
                mAudioFormatSet = true;
            }
            return;
        }
        if (!mAudioFormatSet) {
            return;
        }
        int len = b.remaining() + 7;
        byte[] adts = new byte[7];
        adts[0] = (byte) 0xFF;
        adts[1] = (byte) 0xF1;  // MPEG-4, layer 0, no CRC
        adts[2] = (byte) (((mAACObjectType - 1) << 6) | (mSampleRateIndex << 2) | (mChannels >> 2));
        adts[3] = (byte) (((mChannels & 3) << 6) | (len >> 11));
        adts[4] = (byte) ((len >> 3) & 0xFF);
        adts[5] = (byte) (((len & 7) << 5) | 0x1F);
        adts[6] = (byte) 0xFC;
        write(mAACOut, adts, b);
    }

    /** aacProfile: MediaCodecInfo.CodecProfileLevel.AACObject* (the AAC object type) */
    public synchronized void setAudioFormat(int aacProfile, int sampleRate, int channels) {
        mAACObjectType = aacProfile;
        mSampleRateIndex = 4;   // 44100 if the rate is not in the table
        for (int i = 0; i < SAMPLE_RATES.length; i++) {
            if (SAMPLE_RATES[i] == sampleRate) {
                mSampleRateIndex = i;
            }
        }
        mChannels = channels;
        mAudioFormatSet = true;
    }

    private void write(OutputStream os, byte[] header, ByteBuffer au) {
        if (os == null || au == null) {
            return;
        }
        ByteBuffer b = au.duplicate();
        byte[] data = new byte[b.remaining()];
        b.get(data);
        try {
            if (header != null) {
                os.write(header);
            }
            os.write(data);
        } catch (IOException e) {
            MLogger.log(TAG, "write() failed", e);
        }
    }

    private void closeTmp() {
        try {
            if (mH264Out != null) mH264Out.close();
        } catch (IOException e) {
            MLogger.log(TAG, "closeTmp() failed", e);
        }
        try {
            if (mAACOut != null) mAACOut.close();
        } catch (IOException e) {
            MLogger.log(TAG, "closeTmp() failed", e);
        }
        mH264Out = null;
        mAACOut = null;
    }

    /**
     * writes the MP4; fps is the video's frame rate, rotationDegree goes into the track matrix.
     * Returns false when the MP4 could not be written.
     */
    public synchronized boolean finishMuxing(float fps, int rotationDegree) {
        closeTmp();
        int frameRate = Math.max(1, Math.round(fps));
        MLogger.log(TAG, "finishMuxing() : .frameRate=" + frameRate + ", .rotation=" + rotationDegree
                + ", .h264=" + mH264File.length() + ", .aac=" + mAACFile.length() + ", .music=" + mMusicPath);
        try {
            boolean withMusic = mMusicPath != null && new File(mMusicPath).exists();
            MpegFileMerge.muxToMp4(mH264File.getAbsolutePath(),
                    withMusic ? "" : mAACFile.getAbsolutePath(), mDstPath, frameRate, rotationDegree);
            if (withMusic) {
                addMusic();
            }
            return true;
        } catch (Exception e) {
            MLogger.log(TAG, "finishMuxing() failed", e);
            return false;
        } finally {
            mH264File.delete();
            mAACFile.delete();
        }
    }

    /** rebuilds the destination MP4 with the music (cut to the video's duration) as its audio */
    private void addMusic() throws IOException {
        FileDataSourceImpl videoSource = new FileDataSourceImpl(mDstPath);
        Movie video = MovieCreator.build(videoSource);
        Track videoTrack = video.getTracks().get(0);
        double videoSeconds = (double) videoTrack.getDuration() / videoTrack.getTrackMetaData().getTimescale();

        FileDataSourceImpl musicSource = new FileDataSourceImpl(mMusicPath);
        Track music = new MP3TrackImpl(musicSource);
        long[] durations = music.getSampleDurations();
        long timescale = music.getTrackMetaData().getTimescale();
        double t = 0;
        int samples = 0;
        while (samples < durations.length && t < videoSeconds) {
            t += (double) durations[samples] / timescale;
            samples++;
        }

        Movie out = new Movie();
        out.addTrack(videoTrack);
        out.addTrack(new CroppedTrack(music, 0, samples));
        Container container = new DefaultMp4Builder().build(out);
        File tmp = new File(mDstPath + ".music.tmp");
        FileOutputStream fos = new FileOutputStream(tmp);
        try {
            container.writeContainer(fos.getChannel());
        } finally {
            fos.close();
            musicSource.close();
            videoSource.close();
        }
        File dst = new File(mDstPath);
        dst.delete();
        tmp.renameTo(dst);
    }

    /** stops without writing the MP4 */
    public synchronized void quit() {
        closeTmp();
        mH264File.delete();
        mAACFile.delete();
    }
}

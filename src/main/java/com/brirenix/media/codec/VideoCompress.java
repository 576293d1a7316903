/*
 * Converts a media file into two separate raw streams. The video track is decoded onto an
 * offscreen surface whose short side is 480 pixels, and each frame's RGBA pixels go to a
 * CircularEncoder along with the video.h264 stream. The audio track is decoded to PCM and
 * re-encoded as AAC, with a 7-byte ADTS header per packet, into audio.aac. run drives the work: it
 * sizes the output, opens the extractor and decoders, then reads one sample at a time and routes
 * it by track. The drain methods pass codec output onward and set shared flags that tell run when
 * both paths have reached end of stream.
 */
package com.brirenix.media.codec;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.util.Log;

import com.brirenix.MyApplication;
import com.brirenix.bean.ServerConfig;
import com.brirenix.log.LogUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.HashMap;

/**
 * Meant for a single run. The flags, buffer arrays and ADTS cache are never reset, and the AAC
 * encoder is created once in the constructor and released at the end of run.
 */
@TargetApi(16)
public class VideoCompress {

    private static final int MAX_SAMPLE_SIZE  = 1 * 1024 * 1024;
    private MediaExtractor extractor;

    private MediaCodec audioDecoder;

    private CircularEncoder encoder             = null;
    private CodecOutputSurface outputSurface    = null;
    private MediaCodec audioEncoder,decoder;
    /**
     * Set when the audio decoder emits its end-of-stream buffer. From then on
     * drainAudioEncodeOutput keeps waiting through timeouts until the encoder reports end of
     * stream too.
     */
    private boolean audioStop                   = false;
    private boolean audioEncodeDone             = false;
    /**
     * Set by drainDecoder on the video decoder's end-of-stream buffer. Together with audioStop it
     * ends run's main loop.
     */
    private boolean drainDecoderDone            = false;
    /**
     * False until the audio decoder's first format change configures and starts the AAC encoder.
     * Before that, decoded audio cannot be fed to the encoder.
     */
    private boolean encoderReady                = false;
    private ByteBuffer[] decoderInputBuffers    = null;
    private ByteBuffer[] decoderOutputBuffers   = null;
    private ByteBuffer[] audioDecoderInputBuffers = null;
    private ByteBuffer[] audioDecoderOutputBuffers = null;
    private ByteBuffer[] audioEncoderInputBuffers = null;
    private ByteBuffer[] audioEncoderOutputBuffers = null;
    private int mFrameCnt   = 0;
    private int mAudioProfile   = MediaCodecInfo.CodecProfileLevel.AACObjectLC;
    /**
     * These are only defaults. The decoded format replaces them before the encoder is configured,
     * and addADTStoPacket reads them.
     */
    private int mSampleRate     = 44100;
    private int mChannels       = 1;
    private int mVideoDuraUs    = 0;

    /**
     * These are defaults. getDestSize overwrites them before any codec or surface is created.
     */
    private int mDestWidth      = 864;
    private int mDestHeight     = 480;
    /**
     * Taken from metadata when present, but getDestSize does not use it for sizing.
     */
    private int mRotation       = 90;
    private int mLastPercent    =0;
    private boolean isRun = true;

    /**
     * Keyed only by total packet length. This holds because profile, rate and channels no longer
     * change once the encoder has started.
     */
    private HashMap<Integer, byte[]> adtsMap = new HashMap<Integer,byte[]>();

    /**
     * The AAC encoder is created here but configured later, in drainAudioDecoder. If creation
     * fails, the exception is swallowed and audioEncoder stays null.
     */
    public VideoCompress(){
        try {
            this.audioEncoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        } catch (Exception e) {
        }
    }

    /**
     * run's loop sees this at its next check and exits, but it still releases the codecs and
     * closes both files.
     */
    public void stop(){
        isRun = false;
    }
    /**
     * Pulls every ready AAC packet from the audio encoder and writes each one as a 7-byte header
     * followed by the payload. It returns on the first timeout, unless audioStop is set, in which
     * case it blocks until the encoder's end-of-stream flag arrives.
     */
    private void drainAudioEncodeOutput(BufferedOutputStream baos){
        while(true)
        {
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            int encoderStatus = this.audioEncoder.dequeueOutputBuffer(bufferInfo, 10000);
            if(encoderStatus==MediaCodec.INFO_TRY_AGAIN_LATER) {
                // After the decoder has finished, a timeout only means the encoder is still
                // flushing, so the loop polls again rather than returning.
                if (this.audioStop && !this.audioEncodeDone)
                    continue;
                break;
            }
            else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                this.audioEncoderOutputBuffers = this.audioEncoder.getOutputBuffers();
                continue;
            }
            else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                MediaFormat format = this.audioEncoder.getOutputFormat();
                Log.d("DecodeActivity", "New format " + this.audioEncoder.getOutputFormat());
                continue;
            }
            else if (encoderStatus >= 0 && ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG)==0) && bufferInfo.size > 0) {

                // The header's length field covers header plus payload. For example, a 293-byte
                // AAC frame gives 300. Codec-config buffers never reach this point, so only real
                // frames get a header.
                int outPacketSize = bufferInfo.size + 7;//7 is ADTS size
                ByteBuffer outBuf = this.audioEncoderOutputBuffers[encoderStatus];
                outBuf.position(bufferInfo.offset);
                outBuf.limit(bufferInfo.offset + bufferInfo.size);
                byte[] data = new byte[bufferInfo.size];
                // ADTS headers are cached per packet size
                byte[] packet  = adtsMap.get(outPacketSize);
                // The first packet of each size builds and stores a header, and later packets of
                // that size reuse the same array.
                if(packet==null){
                    packet = new byte[7];
                    addADTStoPacket( packet, outPacketSize);
                    adtsMap.put(outPacketSize, packet);
                }

                // Copies exactly bufferInfo.size bytes, because position and limit were narrowed
                // to the valid region.
                outBuf.get(data);
                try {
                    baos.write(packet);
                    baos.write(data);
                } catch (IOException e) {
                    e.printStackTrace();
                    throw new RuntimeException(e);
                }

                this.audioEncoder.releaseOutputBuffer(encoderStatus, false);
            }
            else if (encoderStatus >= 0) {
                this.audioEncoder.releaseOutputBuffer(encoderStatus, false);
            }
            // Checked after the buffer is released, so the last packet, if it carries data, is
            // written before the loop ends.
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                this.audioEncodeDone = true;
                break;
            }
        }
    }
    /**
     * Moves decoded PCM into the AAC encoder until the decoder's output dequeue times out. After
     * every dequeue it also drains the encoder's output so the encoder's input buffers free up.
     */
    private void drainAudioDecoder(BufferedOutputStream baos) {
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        boolean decodeOutputEOS = false;
        while (!decodeOutputEOS) {
            int decoderStatus = this.audioDecoder.dequeueOutputBuffer(bufferInfo, 10000);
            switch (decoderStatus) {
                case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                    Log.d("DecodeActivity", "INFO_OUTPUT_BUFFERS_CHANGED");
                    this.audioDecoderOutputBuffers = this.audioDecoder.getOutputBuffers();
                    break;
                case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                    Log.d("DecodeActivity", "New format " + this.audioDecoder.getOutputFormat());
                    MediaFormat infmt = this.audioDecoder.getOutputFormat();
                    // The encoder copies the decoder's real sample rate and channel count, uses
                    // the fixed profile and 64000 bit/s, and starts here. That is why encoder
                    // input and output arrays only exist after this case.
                    MediaFormat outfmt = new MediaFormat();
                    outfmt.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AAC);
                    outfmt.setInteger(MediaFormat.KEY_AAC_PROFILE, this.mAudioProfile);
                    this.mSampleRate = infmt.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    outfmt.setInteger(MediaFormat.KEY_SAMPLE_RATE, this.mSampleRate);
                    this.mChannels =  infmt.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                    outfmt.setInteger(MediaFormat.KEY_CHANNEL_COUNT, this.mChannels);
                    outfmt.setInteger(MediaFormat.KEY_BIT_RATE, 64000);
                    this.audioEncoder.configure(outfmt, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                    this.audioEncoder.start();
                    this.audioEncoderInputBuffers = this.audioEncoder.getInputBuffers();
                    this.audioEncoderOutputBuffers = this.audioEncoder.getOutputBuffers();
                    this.encoderReady = true;
                    break;
                case MediaCodec.INFO_TRY_AGAIN_LATER:
                    // A timeout ends this loop. The caller invokes the method again after the next
                    // input or on the next pass of run.
                    decodeOutputEOS=true;
                    Log.d("DecodeActivity", "dequeueOutputBuffer timed out!");
                    break;
                default:
                    // Codec-config buffers from the decoder carry no PCM, so they are released
                    // without being forwarded.
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    } else {
                        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            // End of stream is passed to the encoder as an empty input buffer
                            // carrying the flag. Its output is drained while waiting for a free
                            // slot. audioStop is set even when the encoder never started.
                            if (this.encoderReady) {
                                int eosIndex = this.audioEncoder.dequeueInputBuffer(10000);
                                while (eosIndex < 0) {
                                    drainAudioEncodeOutput(baos);
                                    eosIndex = this.audioEncoder.dequeueInputBuffer(10000);
                                }
                                this.audioEncoder.queueInputBuffer(eosIndex, 0, 0, bufferInfo.presentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            }
                            this.audioStop = true;
                        } else {
                            ByteBuffer outbuffer = this.audioDecoderOutputBuffers[decoderStatus];
                            outbuffer.position(bufferInfo.offset);
                            outbuffer.limit(bufferInfo.offset + bufferInfo.size);
                            // While the encoder has no free input, its output is drained and the
                            // request repeated. The decoder buffer is released below.
                            int encInputIndex = this.audioEncoder.dequeueInputBuffer(10000);
                            while (encInputIndex < 0) {
                                drainAudioEncodeOutput(baos);
                                encInputIndex = this.audioEncoder.dequeueInputBuffer(10000);
                            }
                            if(encInputIndex >= 0){
                                ByteBuffer encBuffer = this.audioEncoderInputBuffers[encInputIndex];
                                encBuffer.clear();
                                encBuffer.put(outbuffer);
                                this.audioEncoder.queueInputBuffer( encInputIndex,0,bufferInfo.size, bufferInfo.presentationTimeUs,0);
                            }
                        }
                    }
                    // Safe to release here, because put has already copied the PCM into the
                    // encoder's own buffer.
                    this.audioDecoder.releaseOutputBuffer(decoderStatus, false);
            }
            if( this.encoderReady)
                drainAudioEncodeOutput(baos);
        }
    }
    /**
     * Maps the supported sample rates to their ADTS sampling-frequency index, for example 44100 to
     * 4. Any other rate yields -1.
     */
    private int getFreqIndex(int sampleRate){
        int freqIdx = -1;
        switch(sampleRate){
            case 96000:
                freqIdx = 0;
                break;
            case 88200 :
                freqIdx = 1;
                break;
            case 64000 :
                freqIdx = 2;
                break;
            case 48000 :
                freqIdx = 3;
                break;
            case 44100 :
                freqIdx = 4;
                break;
            case 32000 :
                freqIdx = 5;
                break;
            case 24000 :
                freqIdx = 6;
                break;
            case 22050 :
                freqIdx = 7;
                break;
            case 16000 :
                freqIdx = 8;
                break;
            case 12000 :
                freqIdx = 9;
                break;
            case 11025 :
                freqIdx = 10;
                break;
            case 8000 :
                freqIdx = 11;
                break;
            default :
                break;
        }
        return freqIdx;
    }
    /**
     * Fills a 7-byte ADTS header for a packet of packetLen bytes. With LC profile (value 2), 44100
     * Hz and one channel, byte 2 is 0x40 from the profile, plus 0x10 from index 4, plus 0 from
     * channel bit 2, giving 0x50.
     */
    private void addADTStoPacket(byte[] packet, int packetLen) {
        int profile = this.mAudioProfile;
        int freqIdx = getFreqIndex(this.mSampleRate);
        int chanCfg = this.mChannels;
        int num_data_block = (packetLen - 7)/1024;
        packet[0] = (byte) 0xFF;
        packet[1] = (byte) 0xF9;
        // The profile value minus one is written into the top two bits. The sampling index takes
        // the next four, and channel bit 2 the last.
        packet[2] = (byte) (((profile-1)<<6) | (freqIdx<<2) | ((chanCfg & 4)>>2));
        // The 13-bit frame length is split across three bytes: its top 2 bits here, 8 bits in byte
        // 4, and 3 bits in byte 5. For 300 this gives 0x40, 0x25 and 0x9F.
        packet[3] = (byte) (((chanCfg & 3)<<6) + ((packetLen & 0x1800)>>11));
        packet[4] = (byte) ((packetLen & 0x7FF) >> 3);
        packet[5] = (byte) (((packetLen & 7)<<5) + 0x1F);
        // For packets under 1031 bytes the block count is 0, so this byte is 0xFC.
        packet[6] = (byte) ( 0xFC | (num_data_block & 0x3));
    }

    /**
     * Scales the long side to match a 480-pixel short side, then rounds up to a multiple of 32.
     * For example, 1920 over 1080 gives 853, and 853 mod 32 is 21, so 11 is added to reach 864.
     */
    private int getLongLineSize(int shortLine, int longLine){
        int longSize    = (int)(((float)longLine / shortLine )*480f);
        int align       = longSize % 32;
        if( align > 0 ){
            longSize += (32-align);
        }
        return longSize;
    }

    /**
     * Reads the source's width, height and, on API 17 and above, rotation, and sets the target
     * size so the shorter side is 480 while the orientation stays as stored. If width or height
     * metadata is missing, Integer.valueOf throws NumberFormatException.
     */
    private void getDestSize(String src){
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        mmr.setDataSource(src);
        String strWidth = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
        String strHeight = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            String strRota = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            if( strRota != null)
                mRotation = Integer.valueOf(strRota);
        }
        try { mmr.release(); } catch (IOException e) { }
        int width = Integer.valueOf(strWidth);
        int height = Integer.valueOf(strHeight);

        // A portrait source keeps 480 as its width. For example, 720x1280 becomes 480x864.
        if( width< height ){
            this.mDestWidth = 480;
            this.mDestHeight = getLongLineSize(width, height);
        } else {
            this.mDestHeight = 480;
            this.mDestWidth = getLongLineSize(height,width);
        }
    }

    @Deprecated
    public interface ProcessCallback{
        public void OnProcess(int percent);
    }

    /**
     * Blocks until the whole file is transcoded or stop is called, and reports 100 through cb at
     * the end. The source must have a video track and a non-video track, because both decoders are
     * used unconditionally after track selection.
     */
    public void run(String src, String dst, ProcessCallback cb) throws Exception {
        // Must come first, because both the encoder and the surface are created with the
        // destination size.
        getDestSize(src);

        String videoDst = MyApplication.getFilePath()+"/video.h264";
        String audioDst = MyApplication.getFilePath()+"/audio.aac";

        this.extractor = new MediaExtractor();
        this.extractor.setDataSource(src);

        // The encoder receives the configured byte rate times eight, along with the value 30.
        this.encoder = new CircularEncoder(this.mDestWidth,this.mDestHeight, ServerConfig.getVideo_byterate()*8,30);
        int videoSrcTracks = 0;

        // Every track is selected. Any track whose MIME type is not video is treated as audio and
        // replaces any earlier audio decoder.
        for (int i = 0; i < this.extractor.getTrackCount(); i++) {
            MediaFormat format = this.extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);

            if (mime.startsWith("video/")) {
                this.mVideoDuraUs = (int)(format.getLong(MediaFormat.KEY_DURATION)/10000);
                videoSrcTracks = i;
                this.extractor.selectTrack(i);
                this.decoder = MediaCodec.createDecoderByType(mime);
                this.outputSurface = new CodecOutputSurface(this.mDestWidth,this.mDestHeight);
                this.decoder.configure(format, this.outputSurface.getSurface(),null,0);
                this.decoder.start();

            } else {
                this.extractor.selectTrack(i);
                this.audioDecoder = MediaCodec.createDecoderByType(mime);
                this.audioDecoder.configure(format, null, null, 0);
                this.audioDecoder.start();
            }
        }
        this.audioDecoderInputBuffers = this.audioDecoder.getInputBuffers();
        this.audioDecoderOutputBuffers = this.audioDecoder.getOutputBuffers();

        this.decoderInputBuffers = this.decoder.getInputBuffers();
        this.decoderOutputBuffers = this.decoder.getOutputBuffers();

        boolean isEOS = false;
        // A single reusable buffer for each sample read; a sample larger than 1 MiB does not fit.
        ByteBuffer dstBuf = ByteBuffer.allocate(1024*1024);
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

        FileOutputStream fvos = new FileOutputStream(new File(videoDst));
        FileOutputStream faos = new FileOutputStream(new File(audioDst));

        BufferedOutputStream baos = new BufferedOutputStream(faos);
        BufferedOutputStream bvos = new BufferedOutputStream(fvos);

        // Each pass reads one sample and routes it by track index. After input ends, each pass
        // only drains, until both paths report end of stream.
        while (this.isRun) {
            if( !isEOS ) {
                dstBuf.clear();
                bufferInfo.offset = 0;
                bufferInfo.size = this.extractor.readSampleData(dstBuf, 0);
                // A negative size means no samples remain. Both decoders then get an empty
                // end-of-stream input, each only if a buffer frees up within 10 ms.
                if( bufferInfo.size < 0 ){
                    isEOS = true;
                    bufferInfo.size = 0;
                    int inIndex = this.decoder.dequeueInputBuffer(10000);
                    if (inIndex >= 0) {
                        this.decoder.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    }
                    int auInIndex = this.audioDecoder.dequeueInputBuffer(10000);
                    if (auInIndex >= 0) {
                        this.audioDecoder.queueInputBuffer(auInIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    }

                } else {
                    dstBuf.position(bufferInfo.offset);
                    dstBuf.limit(bufferInfo.offset + bufferInfo.size);
                    int trackIndex = this.extractor.getSampleTrackIndex();
                    if( trackIndex == videoSrcTracks ) {
                        int inIndex = this.decoder.dequeueInputBuffer(10000);
                        // While the decoder's input is full, its output is drained so frames are
                        // consumed and a slot opens.
                        while (inIndex < 0) {
                            drainDecoder(bvos);
                            inIndex = this.decoder.dequeueInputBuffer(10000);
                        }
                        if ( inIndex >= 0) {
                            ByteBuffer inputBuffer = this.decoderInputBuffers[inIndex];
                            inputBuffer.clear();
                            inputBuffer.put(dstBuf);
                            long sampleTime = this.extractor.getSampleTime();
                            this.decoder.queueInputBuffer(inIndex, 0, bufferInfo.size, sampleTime, 0);
                            drainDecoder(bvos);
                            // The callback fires only when this computed value differs from the
                            // last one reported.
                            int process = (int)(sampleTime/this.mVideoDuraUs/100);
                            if( process != this.mLastPercent ){
                                this.mLastPercent = process;
                                cb.OnProcess(this.mLastPercent);
                            }
                        }
                    } else {
                        int auinIndex = this.audioDecoder.dequeueInputBuffer(10000);
                        while (auinIndex < 0) {
                            drainAudioDecoder(baos);
                            auinIndex = this.audioDecoder.dequeueInputBuffer(10000);
                        }
                        if(auinIndex >= 0) {
                            ByteBuffer inputBuffer = this.audioDecoderInputBuffers[auinIndex];
                            inputBuffer.clear();
                            inputBuffer.put(dstBuf);
                            long sampleTime = this.extractor.getSampleTime();
                            // Unlike the video path, the extractor's sample flags are passed to
                            // the audio decoder.
                            this.audioDecoder.queueInputBuffer(auinIndex, 0, bufferInfo.size, sampleTime, this.extractor.getSampleFlags());
                            long starttick = System.nanoTime();
                            drainAudioDecoder(baos);
                            Log.d("audio de-encode","us:"+(System.nanoTime()-starttick)/1000);
                        }
                    }
                    this.extractor.advance();
                }
            } else {
                // Each call handles at most one video output buffer, so repeated passes are needed
                // to reach end of stream.
                if( !this.drainDecoderDone ) {
                    drainDecoder(bvos);
                }
                if( !this.audioStop )
                    drainAudioDecoder(baos);
            }
            if( this.drainDecoderDone && this.audioStop)
                break;
        }

        // The codecs are stopped and released before the output streams are closed, so any bytes
        // they have written are flushed by close.
        this.decoder.stop();
        this.decoder.release();
        this.outputSurface.release();

        this.audioDecoder.stop();
        this.audioDecoder.release();
        this.extractor.release();
        this.encoder.releaseEncoder();
        this.audioEncoder.stop();
        this.audioEncoder.release();

        bvos.close();
        baos.close();

        String[] srcFile = {videoDst, audioDst};
        long starttick = System.currentTimeMillis();
        Log.d("mux to mp4","ms:"+(System.currentTimeMillis()-starttick));
        // Reported even when the loop ended because of stop.
        cb.OnProcess(100);
    }

    /**
     * Handles at most one video decoder output per call. A decoded frame is rendered to the
     * surface, its RGBA pixels are read back, and they are passed to the encoder with the
     * decoder's buffer info and the output stream.
     */
    private void drainDecoder(BufferedOutputStream bos) throws IOException {
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        int decoderStatus = this.decoder.dequeueOutputBuffer(bufferInfo, 10000);
        if (decoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER)
            return;
        else if (decoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            return;
        }
        else if (decoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            MediaFormat frt  = this.decoder.getOutputFormat();
            LogUtil.log("decode mediaformat",frt.toString());
            return;
        }
        else if (decoderStatus >= 0) {
            // The end-of-stream buffer is not rendered, but the encoder still receives the current
            // RGBA buffer with an info whose flags include end of stream.
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                this.drainDecoderDone = true;
                this.encoder.feedEncoderInput(this.outputSurface.getRgbaBuffer(), bufferInfo, bos);
            }
            boolean doRender = !this.drainDecoderDone;

            // Releasing with render true is what sends the frame to the surface, so this must
            // happen before awaitNewImage or the wait has nothing to receive.
            this.decoder.releaseOutputBuffer(decoderStatus, doRender);
            if( doRender ){
                long starttick = System.nanoTime();
                this.outputSurface.awaitNewImage();
                this.outputSurface.drawImage(true);
                // saveFrame fills the RGBA buffer that getRgbaBuffer returns on the next line.
                this.outputSurface.saveFrame(null);
                Log.d("decode rgba","us:"+(System.nanoTime()-starttick)/1000);
                this.encoder.feedEncoderInput(this.outputSurface.getRgbaBuffer(), bufferInfo, bos);
                this.mFrameCnt++;
            }
        }
    }
}

/*
 * Stand-in for wseemann.media.FFmpegMediaMetadataRetriever (the served one needs Android-only
 * native libraries). Hands on to android.media.MediaMetadataRetriever, mapping FFmpeg's metadata
 * key names to the system's keys; a key without a match gives null.
 */
package wseemann.media;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class FFmpegMediaMetadataRetriever {

    private static final Map<String, Integer> KEYS = new HashMap<String, Integer>();

    static {
        KEYS.put("rotate", MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
        KEYS.put("duration", MediaMetadataRetriever.METADATA_KEY_DURATION);
        KEYS.put("video_width", MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
        KEYS.put("video_height", MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
    }

    private final MediaMetadataRetriever retriever = new MediaMetadataRetriever();

    public void setDataSource(String path) throws IllegalArgumentException {
        retriever.setDataSource(path);
    }

    public String extractMetadata(String key) {
        Integer systemKey = KEYS.get(key);
        return systemKey == null ? null : retriever.extractMetadata(systemKey);
    }

    /**
     * timeUs in microseconds; a negative time lets the retriever pick a representative frame.
     */
    public Bitmap getFrameAtTime(long timeUs) {
        return retriever.getFrameAtTime(timeUs);
    }

    public void release() {
        try {
            retriever.release();
        } catch (IOException e) {
            // nothing to free
        }
    }
}

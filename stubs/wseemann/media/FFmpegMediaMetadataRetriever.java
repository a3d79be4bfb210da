// Stand-in for FFmpegMediaMetadataRetriever: forwards to android.media.MediaMetadataRetriever.
package wseemann.media;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import java.util.Map;

public class FFmpegMediaMetadataRetriever {
    public static final String METADATA_KEY_ALBUM = "album";
    public static final String METADATA_KEY_ARTIST = "artist";
    public static final String METADATA_KEY_VIDEO_ROTATION = "rotate";

    private final MediaMetadataRetriever mRetriever = new MediaMetadataRetriever();

    public void setDataSource(String path, Map<String, String> headers) {
        if (path.startsWith("http://") || path.startsWith("https://")) {
            mRetriever.setDataSource(path, headers);
        } else {
            mRetriever.setDataSource(path);
        }
    }

    public String extractMetadata(String key) {
        switch (key) {
            case METADATA_KEY_ALBUM:
                return mRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            case METADATA_KEY_ARTIST:
                return mRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            case METADATA_KEY_VIDEO_ROTATION:
                return mRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            // Keys other than album, artist and rotate give null in this stub, unlike
            // FFmpegMediaMetadataRetriever, which looks up any key in the file's FFmpeg metadata.
            default:
                return null;
        }
    }

    public Bitmap getFrameAtTime() {
        return mRetriever.getFrameAtTime();
    }

    public void release() {
        try {
            mRetriever.release();
        } catch (java.io.IOException e) {
            e.printStackTrace();
        }
    }
}

/*
 * Immutable holder for one video's descriptive fields; the constructor sets all six and the
 * getters only read them back, so a VideoMedia can be handed from the caller's thread to a
 * background task and back without further coordination.
 */
package tv.milevex.youiengineone.model;

/**
 * Data structure containing information about a video.
 */
public class VideoMedia {
    private String displayTitle;
    private String displaySubTitle;
    private String title;
    private String artist;
    /**
     * Kept boxed, but the session code builds it from a primitive long and unboxes it again when
     * writing metadata, so a VideoMedia made elsewhere with a null duration would fail there.
     */
    private Long duration;
    /**
     * Holds a URL string rather than image data; the artwork task opens it and decodes the
     * response into a Bitmap.
     */
    private String bitmap;

    public VideoMedia(String displayTitle, String displaySubTitle, String title, String artist, Long duration, String bitmap) {
        this.displayTitle = displayTitle;
        this.displaySubTitle = displaySubTitle;
        this.title = title;
        this.artist = artist;
        this.duration = duration;
        this.bitmap = bitmap;
    }
    
    public String getDisplayTitle() {
        return displayTitle;
    }
    
    public String getDisplaySubTitle() {
        return displaySubTitle;
    }
    
    public String getTitle() {
        return title;
    }
    
    public String getArtist() {
        return artist;
    }
    
    public Long getDuration() {
        return duration;
    }
    
    public String getBitmap() {
        return bitmap;
    }
}

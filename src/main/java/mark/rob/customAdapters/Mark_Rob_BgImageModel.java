package mark.rob.customAdapters;

/**
 * One lock background in the grid: imageUrl is the full image (an asset URL or a file path),
 * thumbUrl the picture shown while isAvailable is false (not downloaded yet).
 */
public class Mark_Rob_BgImageModel {
    public String imageUrl;
    public String thumbUrl;
    public boolean isAvailable;

    public Mark_Rob_BgImageModel(String imageUrl, String thumbUrl, boolean isAvailable) {
        this.imageUrl = imageUrl;
        this.thumbUrl = thumbUrl;
        this.isAvailable = isAvailable;
    }
}

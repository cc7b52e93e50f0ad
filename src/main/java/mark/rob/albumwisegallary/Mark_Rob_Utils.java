package mark.rob.albumwisegallary;

/**
 * Static state shared by the vault screens: the calculator sets the vault folders at start-up, the vault sets the
 * screen sizes, and the vault, viewers, pickers and adapters read them.
 */
public class Mark_Rob_Utils {

    /** Item types of the vault list. */
    public static final int FILE_TYPE = 0; // a folder
    public static final int IMAGE_TYPE = 1;
    public static final int VIDEO_TYPE = 2;
    public static final int TEXT_TYPE = 3;

    /** The vault folder shown now. */
    public static String TMP_DIRECTORY;
    /** The vault root. */
    public static String fileDirs;
    /** Where restored and exported files go. */
    public static String appDirPath;

    public static int width, height, w, h;
    public static int screenWidth, screenHeight;
    public static int targetSize, targetSizeGrid;

    public static boolean isServiceAvailable;
}

package mark.rob.customAdapters;

/**
 * One intruder photo: the file path, the time it was taken (yyyy-MM-dd HH_mm_ss) and the name of
 * the app that was being opened.
 */
public class Mark_Rob_SelfieModel {
    public String path;
    public String dateTime;
    public String appName;

    public Mark_Rob_SelfieModel(String path, String dateTime, String appName) {
        this.path = path;
        this.dateTime = dateTime;
        this.appName = appName;
    }
}

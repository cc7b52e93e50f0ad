/*
 * Holds one video's name, duration text, path and thumbnail, plus an isChecked flag the
 * constructor leaves false.
 */
package mark.rob.test.multiVideo;

import android.graphics.Bitmap;

public class Mark_Rob_VideoModel {

	Bitmap thumb;
	String name, path, Duration;
	boolean isChecked;

	public Mark_Rob_VideoModel(String name, String Duration, String path,
			Bitmap bmp) {
		this.name = name;
		this.Duration = Duration;
		this.path = path;
		this.thumb = bmp;
	}

}

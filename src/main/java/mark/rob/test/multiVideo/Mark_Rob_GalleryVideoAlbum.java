/*
 * Holds one video bucket's id, display name, date taken, a data string and its item count, plus a
 * checked flag that setChecked writes and getchecked reads, and a public thumb field.
 */
package mark.rob.test.multiVideo;

import android.graphics.Bitmap;

public class Mark_Rob_GalleryVideoAlbum
{
	public long bucketId;
	public String bucketName;
	public String dateTaken;
	public String data;
	public int totalCount;
	public boolean isChecked;
	public Bitmap thumb;

	public Mark_Rob_GalleryVideoAlbum(long b_id, String b_name, String dateTaken, String data, int totalCount, Bitmap bmp)
	{
		bucketId = b_id;
		bucketName = b_name;
		this.dateTaken = dateTaken;
		this.data = data;
		this.totalCount = totalCount;
	}

	public void setChecked(boolean isChecked)
	{
		this.isChecked = isChecked;
	}

	public boolean getchecked()
	{
		return isChecked;
	}
}

/*
 * Mutable record for one grid entry: a path, a display name, a file-or-album flag, a border flag
 * and a selection flag that starts false until setChecked changes it.
 */
package mark.rob.test.multiImage;

public class Mark_Rob_ImagesImageModel
{
	public String path;
	public boolean isChecked;
	public boolean isFile;
	public String  fileName;
	public boolean NeedBorder;
	
	public Mark_Rob_ImagesImageModel(String path, boolean isFile, String fileName, boolean NeedBorder)
	{
		this.path=path;
		this.isFile=isFile;
		this.fileName=fileName;
		this.NeedBorder=NeedBorder;
	}
	
	public void setChecked(boolean isChecked)
	{
		this.isChecked=isChecked;
	}
	public boolean getchecked()
	{
		return isChecked;
	}
}

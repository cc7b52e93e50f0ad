/*
 * Holds one gallery entry: its path and file name, a file flag, an int type and a border flag, all
 * set once by the constructor, plus a selection flag that setChecked changes and getchecked reads.
 */
package mark.robertsonvideoapps.calculatorvaultgallerylock;

public class Mark_Rob_ImageModel {

    public String path;
    public boolean isChecked;
    public int type;
    public boolean isFile;
    public String fileName;
    public boolean NeedBorder;

    public Mark_Rob_ImageModel(String path, boolean isFile, String fileName, boolean needBorder, int type) {

        this.path = path;
        this.isFile = isFile;
        this.fileName = fileName;
        NeedBorder = needBorder;
        this.type = type;
    }

    public void setChecked(boolean isChecked) {
        this.isChecked = isChecked;
    }

    public boolean getchecked() {
        return this.isChecked;
    }


}

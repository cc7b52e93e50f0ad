package mark.rob.interfaces;

/**
 * Told by the picker grids how many items are selected now, after each tap, select-all or clear.
 */
public interface Mark_Rob_GalleryItemSelectListener {

    void onItemSelected(int count);
}

/*
 * Callback for receiving a loaded list of items, or a load failure.
 */
package mark.rob.broadcast.reciever;

import java.util.ArrayList;

public interface Mark_Rob_onListLoaded {
    void gotList(ArrayList<?> apList);
    void loadFailed();
}

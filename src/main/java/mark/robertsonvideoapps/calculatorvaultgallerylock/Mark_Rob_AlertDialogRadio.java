/*
 * Shows a single-choice dialog of three actions and hands the checked row index back to the
 * hosting activity. onAttach casts the activity to AlertPositiveListener, onCreateDialog
 * preselects the row from the "position" argument, and the OK button reads the checked row from
 * the dialog's own list view and passes it to that listener.
 */
package mark.robertsonvideoapps.calculatorvaultgallerylock;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;

public class Mark_Rob_AlertDialogRadio extends DialogFragment {

	/**
	 * The host activity must implement this; onPositiveClick receives the checked index into
	 * actions, where 0, 1 and 2 match the three labels in order.
	 */
	interface AlertPositiveListener {
        public void onPositiveClick(int position);
    }

    AlertPositiveListener alertPositiveListener;
    String actions[] = {"Close app", "Open another app", "Open website"};

    @Override
    public void onAttach(Activity activity) {
    	super.onAttach(activity);
        try {
        	// A host without the interface fails here, at attach time, with a message naming the
        	// activity.
        	this.alertPositiveListener = (AlertPositiveListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement AlertPositiveListener");
        }
    }

    class positiveClick implements Dialog.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The row is read from the dialog's list when OK is clicked, because
            // setSingleChoiceItems gets a null listener and no other code tracks the selection.
            alertPositiveListener.onPositiveClick(((AlertDialog) dialog).getListView().getCheckedItemPosition());
        }
    }

    DialogInterface.OnClickListener positiveListener = new positiveClick();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Arguments must be set before the dialog is shown. A missing "position" key yields 0,
        // which preselects "Close app"; a value of 2 preselects "Open website".
        int position = getArguments().getInt("position");
        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(getActivity());
        }
        builder.setTitle("Choose your version");
        builder.setSingleChoiceItems(actions, position, null);
        builder.setPositiveButton("OK", positiveListener);
        // Cancel has no listener, so the host gets no callback.
        builder.setNegativeButton("Cancel", null);
        return builder.create();
    }
}

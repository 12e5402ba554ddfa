/*
 * Builds the rating prompt as an AlertDialog whose title, message and button labels come from
 * string resources, with a star icon. The positive button passes the host activity to
 * usage.rateApp. The negative button runs no code, and AlertDialog closes the dialog on either
 * button.
 */
package no.syrolin.commodity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

public class RateFragment extends DialogFragment {


    public RateFragment() {
        // Required empty public constructor
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.RateFragmentTitle))
                .setMessage(getResources().getString(R.string.RateFragmentMessage))
                .setIcon(R.drawable.ic_star_white_48dp)
                .setPositiveButton(getResources().getString(R.string.RateFragmentRate), new DialogInterface.OnClickListener() {
                    // getActivity is read when the button is pressed, so it gives the activity
                    // hosting the dialog at that moment.
                    public void onClick(DialogInterface dialog, int id) {
                        usage.rateApp(getActivity());
                    }
                })
                .setNegativeButton(getResources().getString(R.string.RateFragmentNoThanks), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                    }
                });
        // Create the AlertDialog object and return it
        return builder.create();
    }
}

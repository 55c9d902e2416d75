/*
 * A Fragment base that gives subclasses an alert dialog with up to three optional buttons and a
 * custom toast with a status icon. Both methods build their views from getActivity(), so they need
 * the fragment to be attached. Both publish any exception to ExceptionManager instead of throwing
 * it. ToastType's numeric value picks the toast icon.
 */
package general;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import exceptions.ExceptionManager;

import tracking.solutions.framework.R;

import utilities.Delegator;

public class FragmentBase extends Fragment {

    public ProgressDialog progressDialog;

    /**
     * Shows an AlertDialog with the title and message. A button whose label is "" is left out. A
     * null label throws inside the try, so the error is published and no dialog appears.
     */
    protected void ShowMsg(String title, String msg, String txtButtonOk, String txtButtonNeutral, String txtButtonCancel, final Object target, final String methodName)
    {
        try {

            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
            alert.setTitle(title);
            alert.setMessage(msg);

            if(!txtButtonOk.equals("")){
                alert.setPositiveButton(txtButtonOk, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // With a target, the click hands target and methodName to
                        // Delegator.buildRunnable; otherwise it cancels the dialog. The same
                        // target and method serve all three buttons, since which is not read.
                        if (target != null)
                            Delegator.buildRunnable(target, methodName);
                        else
                            dialog.cancel();
                    }
                });
            }

            if(!txtButtonNeutral.equals("")){
                alert.setNeutralButton(txtButtonNeutral, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (target != null)
                            Delegator.buildRunnable(target, methodName);
                        else
                            dialog.cancel();
                    }
                });
            }


            if(!txtButtonCancel.equals("")){
                alert.setNegativeButton(txtButtonCancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (target != null)
                            Delegator.buildRunnable(target, methodName);
                        else
                            dialog.cancel();
                    }
                });
            }

            alert.show();

        } catch (Exception exc){
            ExceptionManager.Publish(exc,this.getClass().getSimpleName(),"ShowMsg");
        }
    }

    /**
     * Inflates the toast layout, sets the message and an icon chosen by type, then shows the toast
     * centred vertically for the long duration. A null type or a missing view throws inside the
     * try and is published, and no toast is shown.
     */
    protected void ShowToast(String message, ToastType type)
    {

        try
        {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            // The activity's toast_layout_root view is passed as the parent. When the activity has
            // no such view the parent is null, and the inflated layout is returned unattached.
            View layout = inflater.inflate(R.layout.toast_layuot,
                    (ViewGroup) getActivity().findViewById(R.id.toast_layout_root));

            TextView text = (TextView) layout.findViewById(R.id.toast_text);
            text.setText(message);

            ImageView icon  = (ImageView) layout.findViewById(R.id.toast_icon);
            // The cases must match the numbers in ToastType; an unmatched value leaves the icon as
            // the layout defines it.
            switch (type.getValue())
            {
                case 1:icon.setImageResource(R.drawable.succeed_toast); break;
                case 2:icon.setImageResource(R.drawable.warning_toast); break;
                case 3:icon.setImageResource(R.drawable.error_toast); break;
            }

            Toast toast = new Toast(getActivity().getApplicationContext());
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setView(layout);
            toast.show();
        }
        catch (Exception exc){
            ExceptionManager.Publish(exc,this.getClass().getSimpleName(),"ShowToast");
        }

    }


    /**
     * Codes 1 to 3 are read by ShowToast's switch, so changing a value needs the matching case
     * changed too.
     */
    public enum ToastType
    {
        Succeed(1),
        Warning(2),
        Error(3);

        public int getValue() {
            return value;
        }

        private int value;

        ToastType(int value)
        {
            this.value = value;
        }
    }

}

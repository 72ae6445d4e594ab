/*
 * Handles the buttons of the disconnect confirmation. Mode 0 opens a second dialog asking the user
 * to confirm. Any other mode, which that dialog's positive button uses, schedules MotorTask mode 5
 * on the sync manager with no delay, and that mode unpairs the device.
 */
package app.display;

import android.app.AlertDialog;
import android.content.DialogInterface;

import br.com.teldelia.tv.MainActivity;

public final class DialogActionListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final MainActivity activity;

    public DialogActionListener(MainActivity mainActivity, int mode) {
        this.mode = mode;
        this.activity = mainActivity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        MainActivity mainActivity = this.activity;
        switch (this.mode) {
            case 0:
                // The confirm button reuses this listener with mode 1, and the cancel button just
                // closes the dialog.
                new AlertDialog.Builder(mainActivity, android.R.style.Theme_Material_Dialog_Alert).setTitle("Desconectar esta TV?").setMessage("A TV para de tocar e mostra um código novo para ser adicionada de novo no painel.").setPositiveButton("Desconectar", new DialogActionListener(mainActivity, 1)).setNegativeButton("Cancelar", null).show();
                return;
            default:
                mainActivity.motor.scheduleDelayed(0L, new MotorTask(mainActivity.motor, 5));
                return;
        }
    }
}

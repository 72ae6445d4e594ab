package app.display;

import android.app.AlertDialog;
import android.content.DialogInterface;

import br.com.teldelia.tv.MainActivity;
import kotlin.jvm.internal.Intrinsics;

/**
 * Mode 0 only asks for confirmation. The confirm button reuses this class with mode 1, which, like
 * any nonzero mode, unpairs through MotorTask mode 5. Cancel has no listener, so dismissing
 * changes nothing.
 */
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
                int i4 = MainActivity.REQUEST_CODE;
                Intrinsics.checkNotNullParameter(mainActivity, "this$0");
                new AlertDialog.Builder(mainActivity, android.R.style.Theme_Material_Dialog_Alert).setTitle("Desconectar esta TV?").setMessage("A TV para de tocar e mostra um c\u00f3digo novo para ser adicionada de novo no painel.").setPositiveButton("Desconectar", (DialogInterface.OnClickListener) new DialogActionListener(mainActivity, 1)).setNegativeButton("Cancelar", (DialogInterface.OnClickListener) null).show();
                return;
            default:
                int i7 = MainActivity.REQUEST_CODE;
                Intrinsics.checkNotNullParameter(mainActivity, "this$0");
                MediaSyncManager motoesincronizacao = mainActivity.motor;
                // motor must already be set when this runs; otherwise the call throws.
                if (motoesincronizacao != null) {
                    motoesincronizacao.scheduleDelayed(0L, new MotorTask(motoesincronizacao, 5));
                    return;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("motor");
                    throw null;
                }
        }
    }
}

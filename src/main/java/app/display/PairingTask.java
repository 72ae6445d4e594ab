package app.display;

import br.com.teldelia.tv.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Shows the pairing code on the main thread: mode 0 for a newly issued code, mode 1 while the
 * panel has not paired the code yet.
 */
public final class PairingTask extends Lambda<Unit> implements Function0<Unit> {
    public final int mode;
    public final MediaSyncManager manager;
    public final String codigo;
    public final String painel;

    public PairingTask(MediaSyncManager manager, String codigo, String painel, int mode) {
        super(0);
        this.mode = mode;
        this.manager = manager;
        this.codigo = codigo;
        this.painel = painel;
    }

    @Override
    public final Unit invoke() {
        ((MainActivity) this.manager.screen).showCode(this.codigo, this.painel,
                "No painel, em TVs, adicione esta TV com o código:");
        return Unit.INSTANCE;
    }
}

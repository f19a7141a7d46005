/*
 * A Kotlin Function0 whose type picks the action taken on target. Type 0 marks the current time on
 * a time source, 1 returns a launcher's result contract, and any other type triggers the
 * back-press dispatcher.
 */
package unnamed;

import androidx.activity.OnBackPressedDispatcher;
import androidx.activity.result.ActivityResultCallerLauncher;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.time.AbstractLongTimeSource;

public final class SourceInvoker implements Function0 {
    public final int type;
    public final Object target;

    public SourceInvoker(Object target, int type) {
        this.type = type;
        this.target = target;
    }

    @Override
    public final Object invoke() {
        switch (this.type) {
            case 0:
                return ((AbstractLongTimeSource) this.target).markNow();
            case 1:
                return ((ActivityResultCallerLauncher) this.target).getResultContract();
            // This branch acts only by side effect, so it returns Unit to satisfy Function0.
            default:
                ((OnBackPressedDispatcher) this.target).onBackPressed();
                return Unit.INSTANCE;
        }
    }
}

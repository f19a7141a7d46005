package unnamed;

import androidx.activity.OnBackPressedDispatcher;
import androidx.activity.result.ActivityResultCallerLauncher;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.time.AbstractLongTimeSource;

public final class SourceInvoker implements Function0 {
    public final int type;
    public final Object target;

    public SourceInvoker(Object obj, int i) {
        this.type = i;
        this.target = obj;
    }

    @Override
    public final Object invoke() {
        int i = this.type;
        Object obj = this.target;
        // Type 0 needs an AbstractLongTimeSource, 1 an ActivityResultCallerLauncher, any other an
        // OnBackPressedDispatcher. A mismatched target throws ClassCastException.
        switch (i) {
            case 0:
                return ((AbstractLongTimeSource) obj).markNow();
            case 1:
                return ((ActivityResultCallerLauncher) obj).getResultContract();
            default:
                ((OnBackPressedDispatcher) obj).onBackPressed();
                return Unit.INSTANCE;
        }
    }
}

package unnamed;

import androidx.core.view.ContentInfoCompat;
import androidx.core.view.OnReceiveContentViewBehavior;
import androidx.core.view.ViewCompat;

public final class ContentReceiverBehavior implements OnReceiveContentViewBehavior {
    public ContentReceiverBehavior() {
    }

    @Override // androidx.core.view.OnReceiveContentViewBehavior
    public final ContentInfoCompat onReceiveContent(ContentInfoCompat payload) {
        // Returns whatever ViewCompat.a gives back. Under this interface that is the part of
        // payload left unconsumed.
        return ViewCompat.a(payload);
    }
}

package unnamed;

import android.content.pm.ShortcutManager;

import java.util.List;

public abstract class ShortcutHelper {
    /**
     * shortcuts should hold ShortcutInfo items. The raw List type leaves this unchecked.
     */
    public static void addDynamicShortcuts(ShortcutManager shortcutManager, List shortcuts) {
        shortcutManager.addDynamicShortcuts(shortcuts);
    }
}

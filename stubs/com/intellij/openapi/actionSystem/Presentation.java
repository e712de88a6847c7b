// Stand-in for the host IDE's platform API: how an action shows after its update.
package com.intellij.openapi.actionSystem;

public final class Presentation {
    private boolean enabled = true;
    private boolean visible = true;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabledAndVisible() {
        return enabled && visible;
    }

    public void setEnabledAndVisible(boolean value) {
        enabled = value;
        visible = value;
    }

    @Override
    public String toString() {
        return "enabled=" + enabled + ", visible=" + visible;
    }
}

/*
 * Common type for tool settings panels, each exposing the root view of its layout.
 */
package app.paint.settings;

import android.view.View;

public interface SettingsView {
    View getView();
}

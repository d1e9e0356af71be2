/*
 * Stand-in for Godot's plugin base class, with only the members that GodotAndroidPlugin calls.
 * The real engine creates the plugin with its Godot, calls onMainCreate with its activity and
 * registers the plugin under getPluginName().
 */
package org.godotengine.godot.plugin;

import android.app.Activity;
import android.view.View;

import org.godotengine.godot.Godot;

public abstract class GodotPlugin {
    public GodotPlugin(Godot godot) {
    }

    public View onMainCreate(Activity activity) {
        return null;
    }

    public abstract String getPluginName();
}

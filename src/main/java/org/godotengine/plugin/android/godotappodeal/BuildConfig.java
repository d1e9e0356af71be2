package org.godotengine.plugin.android.godotappodeal;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "org.godotengine.plugin.android.godotappodeal";
  public static final String BUILD_TYPE = "release";
  public static final String GODOT_PLUGIN_NAME = "Appodeal";
  public static final String pluginName = "GodotAppodeal";
  public static final String pluginPackageName = "org.godotengine.plugin.godotappodeal";
}

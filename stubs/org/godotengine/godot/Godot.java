/*
 * Stand-in for Godot's engine class (org.godotengine.godot.Godot), which no registry here serves.
 * The plugin only hands it to GodotPlugin's constructor, so it holds nothing.
 */
package org.godotengine.godot;

public class Godot {
}

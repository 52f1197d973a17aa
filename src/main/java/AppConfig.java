/**
 * Static state of the player: settings, flags and shared objects (Globals is the same class under another name).
 */
public class AppConfig {
    // ---- core ----

    // ---- ui ----

    // ---- options ----

    // ---- playback ----

    // ---- lyrics ----

    // ---- online ----

    // ---- order ----

    // ---- library ----

}

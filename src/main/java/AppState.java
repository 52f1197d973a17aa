/**
 * Static helpers: names, times, text drawing, status text and toasts (Util and Utils are the same class under other names).
 */
public class AppState {
    // ---- core ----

    // ---- ui ----

    // ---- options ----

    // ---- playback ----

    // ---- lyrics ----

    // ---- online ----

    // ---- order ----

    // ---- library ----

}

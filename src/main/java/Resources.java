/**
 * Layouts, fonts, images and text tables of the skin (Skin, Ui and UiConfig are the same class under other names).
 */
public class Resources {
    // ---- core ----

    // ---- ui ----

    // ---- options ----

    // ---- playback ----

    // ---- lyrics ----

    // ---- online ----

    // ---- order ----

    // ---- library ----

}

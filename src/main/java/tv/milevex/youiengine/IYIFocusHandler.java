package tv.milevex.youiengine;

/**
 * Marks a view that handles its own focus: CYITextureView leaves focus alone while such a view
 * holds it.
 */
public interface IYIFocusHandler {
}

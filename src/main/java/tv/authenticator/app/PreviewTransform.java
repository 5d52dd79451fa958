/*
 * Computes view scale factors and a counter-rotation for showing a camera buffer in a view.
 */
package tv.authenticator.app;

final class PreviewTransform {
    final float scaleX, scaleY; final int rotation;
    private PreviewTransform(float scaleX, float scaleY, int rotation) {
        this.scaleX=scaleX; this.scaleY=scaleY; this.rotation=rotation;
    }
    // Scales the rotated preview so it fills the view (center-crop).
    static PreviewTransform fit(int sensorOrientation, int displayRotation, int bufferWidth, int bufferHeight, int viewWidth, int viewHeight) {
        // Orientations must be multiples of 90, negative ones included, and any non-positive size
        // throws.
        if (bufferWidth <= 0 || bufferHeight <= 0 || viewWidth <= 0 || viewHeight <= 0 || sensorOrientation % 90 != 0 || displayRotation % 90 != 0) throw new IllegalArgumentException("Invalid preview dimensions or rotation");
        boolean swapped = sensorOrientation % 180 != 0;
        float contentWidth = swapped ? bufferHeight : bufferWidth;
        float contentHeight = swapped ? bufferWidth : bufferHeight;
        boolean quarterTurn = displayRotation % 180 != 0;
        float displayWidth = quarterTurn ? contentHeight : contentWidth;
        float displayHeight = quarterTurn ? contentWidth : contentHeight;
        // Example: sensor 90, display 0, buffer 1920x1080 and view 1080x2400 give content
        // 1080x1920 and a scale of max(1.0, 1.25) = 1.25. ScaleX is then 1.25 and scaleY 1.0, so
        // the sides are cropped.
        float scale = Math.max((float) viewWidth / displayWidth, (float) viewHeight / displayHeight);
        return new PreviewTransform(contentWidth * scale / viewWidth, contentHeight * scale / viewHeight, -displayRotation);
    }
}

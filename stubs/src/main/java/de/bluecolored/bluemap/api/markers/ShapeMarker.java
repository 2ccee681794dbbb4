// Stand-in for the BlueMap API: a flat shape marker at a height, with colours.
package de.bluecolored.bluemap.api.markers;

import de.bluecolored.bluemap.api.math.Color;
import de.bluecolored.bluemap.api.math.Shape;

public class ShapeMarker {

    private final String label;
    private final Shape shape;
    private final Color lineColor;
    private final Color fillColor;
    private final int lineWidth;

    private ShapeMarker(Builder b) {
        this.label = b.label;
        this.shape = b.shape;
        this.lineColor = b.lineColor;
        this.fillColor = b.fillColor;
        this.lineWidth = b.lineWidth;
    }

    public static Builder builder() { return new Builder(); }

    public String getLabel() { return label; }

    /**
     * The detail text is discarded, whereas BlueMap stores it on the marker.
     */
    public void setDetail(String detail) { }

    @Override
    public String toString() {
        return "\"" + label + "\" " + shape + " fill " + fillColor + " line " + lineColor + " w" + lineWidth;
    }

    /** Builds a shape marker. */
    public static final class Builder {
        private String label;
        private Shape shape;
        private Color lineColor;
        private Color fillColor;
        private int lineWidth;

        public Builder label(String text) {
            this.label = text;
            return this;
        }

        /**
         * The height y is dropped here, while BlueMap's builder sets it on the marker.
         */
        public Builder shape(Shape value, float y) {
            this.shape = value;
            return this;
        }

        public Builder lineColor(Color color) {
            this.lineColor = color;
            return this;
        }

        public Builder fillColor(Color color) {
            this.fillColor = color;
            return this;
        }

        public Builder lineWidth(int width) {
            this.lineWidth = width;
            return this;
        }

        /**
         * Ignored, whereas BlueMap stores the depth-test setting.
         */
        public Builder depthTestEnabled(boolean enabled) { return this; }

        public ShapeMarker build() { return new ShapeMarker(this); }
    }
}

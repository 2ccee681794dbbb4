// Stand-in for the squaremap API: a marker's fill, stroke and tooltip.
package xyz.jpenilla.squaremap.api.marker;

import java.awt.Color;

public final class MarkerOptions {

    private final Color fillColor;
    private final double fillOpacity;
    private final Color strokeColor;
    private final int strokeWeight;
    private final String clickTooltip;

    private MarkerOptions(Builder b) {
        this.fillColor = b.fillColor;
        this.fillOpacity = b.fillOpacity;
        this.strokeColor = b.strokeColor;
        this.strokeWeight = b.strokeWeight;
        this.clickTooltip = b.clickTooltip;
    }

    public static Builder builder() { return new Builder(); }

    public String clickTooltip() { return clickTooltip; }

    private static String hex(Color c) { return c == null ? "none" : String.format("#%06X", c.getRGB() & 0xFFFFFF); }

    @Override
    public String toString() {
        return "\"" + clickTooltip + "\" fill " + hex(fillColor) + String.format("@%.2f", fillOpacity)
                + " stroke " + hex(strokeColor) + " w" + strokeWeight;
    }

    /** Builds options. */
    public static final class Builder {
        /**
         * Unset fields stay null or zero in this stub, whereas squaremap's builder starts with
         * preset stroke and fill values.
         */
        private Color fillColor;
        private double fillOpacity;
        private Color strokeColor;
        private int strokeWeight;
        private String clickTooltip;

        /**
         * This stub drops the fill flag, which squaremap keeps.
         */
        public Builder fill(boolean fill) { return this; }

        public Builder fillColor(Color color) {
            this.fillColor = color;
            return this;
        }

        public Builder fillOpacity(double opacity) {
            this.fillOpacity = opacity;
            return this;
        }

        /**
         * Stroke and strokeOpacity are likewise dropped.
         */
        public Builder stroke(boolean stroke) { return this; }

        public Builder strokeColor(Color color) {
            this.strokeColor = color;
            return this;
        }

        public Builder strokeWeight(int weight) {
            this.strokeWeight = weight;
            return this;
        }

        public Builder strokeOpacity(double opacity) { return this; }

        public Builder clickTooltip(String tooltip) {
            this.clickTooltip = tooltip;
            return this;
        }

        public MarkerOptions build() { return new MarkerOptions(this); }
    }
}

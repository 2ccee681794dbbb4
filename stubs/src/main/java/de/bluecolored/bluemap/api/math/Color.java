// Stand-in for the BlueMap API: a colour with alpha.
package de.bluecolored.bluemap.api.math;

public record Color(int red, int green, int blue, float alpha) {

    public Color(int red, int green, int blue) {
        this(red, green, blue, 1f);
    }

    @Override
    public String toString() { return String.format("#%02X%02X%02X@%.2f", red, green, blue, alpha); }
}

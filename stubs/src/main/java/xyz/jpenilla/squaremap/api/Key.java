// Stand-in for the squaremap API: a registry key.
package xyz.jpenilla.squaremap.api;

public record Key(String getKey) {

    public static Key key(String value) { return new Key(value); }
}

// Stand-in for the squaremap API: names a world.
package xyz.jpenilla.squaremap.api;

public record WorldIdentifier(String namespace, String value) {
}

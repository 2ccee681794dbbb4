package com.taldator.craftyourpapers.military;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * A nation's named patrol route: an ordered list of points that divisions walk in turn.
 */
public final class PatrolPath {

    /** One waypoint, in block coordinates. */
    public record Point(UUID world, int x, int y, int z) {}

    private final UUID id;
    private final UUID nationId;
    private final String name;
    private final List<Point> points = new ArrayList<>();

    public PatrolPath(UUID id, UUID nationId, String name) {
        this.id = Objects.requireNonNull(id, "id");
        this.nationId = Objects.requireNonNull(nationId, "nationId");
        this.name = Objects.requireNonNull(name, "name");
    }

    /** Copy with its own point list. */
    public PatrolPath(PatrolPath other) {
        this(other.id, other.nationId, other.name);
        points.addAll(other.points);
    }

    public UUID getId() { return id; }

    public UUID getNationId() { return nationId; }

    public String getName() { return name; }

    public List<Point> getPoints() { return points; }

    public void addPoint(Point point) { points.add(Objects.requireNonNull(point, "point")); }

    /** Drops the last point. @return false when there was none */
    public boolean undoPoint() {
        if (points.isEmpty()) return false;
        points.remove(points.size() - 1);
        return true;
    }
}

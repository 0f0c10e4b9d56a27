package dev.meldario.voxymapaddon.client.shapes;

import java.util.ArrayList;
import java.util.List;

/** A generated shape: its parameters and the ids of the waypoints created for it. */
public final class ShapeRecord {
    /**
     * Set by drawInto to a random UUID string.
     */
    public String id;
    public String worldId;
    public String shapeType;
    public String displayName;
    public int centerX;
    public int centerZ;
    public long createdAt;

    /**
     * Boxed, so these may be null where a record carries no value for them.
     */
    public Double width;
    public Double height;
    public Integer rotation;

    public String densityMode;
    public Integer count;
    public Integer spacing;

    public Integer colorIndex;
    public String symbol;

    /** In generation order. */
    public List<String> waypointIds = new ArrayList<>();
}

// Stands in for the Bukkit server API: org.bukkit.Location (a point; the stand-in has no worlds).
package org.bukkit;

public class Location {
    private final double x, y, z;

    public Location(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }

    @Override public String toString() { return "Location{" + x + "," + y + "," + z + "}"; }
}

// Stand-in for the Paper API: a mutable 3D vector.
package org.bukkit.util;

public class Vector implements Cloneable {
    protected double x, y, z;

    public Vector() {}
    public Vector(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }
    public Vector(int x, int y, int z) { this((double) x, y, z); }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public Vector setX(double x) { this.x = x; return this; }
    public Vector setY(double y) { this.y = y; return this; }
    public Vector setZ(double z) { this.z = z; return this; }
    public Vector add(Vector v) { x += v.x; y += v.y; z += v.z; return this; }
    public Vector subtract(Vector v) { x -= v.x; y -= v.y; z -= v.z; return this; }
    public Vector multiply(double m) { x *= m; y *= m; z *= m; return this; }
    public Vector multiply(int m) { return multiply((double) m); }
    public Vector crossProduct(Vector o) {
        double nx = y * o.z - o.y * z, ny = z * o.x - o.z * x, nz = x * o.y - o.x * y;
        x = nx; y = ny; z = nz;
        return this;
    }
    /** Turns the vector by the angle (radians) about the Y axis. */
    public Vector rotateAroundY(double angle) {
        double c = Math.cos(angle), s = Math.sin(angle), nx = c * x + s * z, nz = -s * x + c * z;
        x = nx; z = nz;
        return this;
    }
    public double lengthSquared() { return x * x + y * y + z * z; }
    public double length() { return Math.sqrt(lengthSquared()); }
    /**
     * A zero vector stays zero here, whereas Bukkit divides by the zero length and gives NaN
     * components.
     */
    public Vector normalize() { double l = length(); if (l > 0) { x /= l; y /= l; z /= l; } return this; }

    @Override public Vector clone() {
        try { return (Vector) super.clone(); } catch (CloneNotSupportedException e) { throw new AssertionError(e); }
    }
    /**
     * Compares components exactly, whereas Bukkit counts components within a small epsilon as
     * equal.
     */
    @Override public boolean equals(Object o) { return o instanceof Vector v && v.x == x && v.y == y && v.z == z; }
    @Override public int hashCode() { return java.util.Objects.hash(x, y, z); }
    @Override public String toString() { return x + "," + y + "," + z; }
}

/*
 * Holds a 2D float vector; set, copyFrom and add change the receiver and return it for chaining,
 * while subtract, normalize and angleBetween return new vectors.
 */
package com.fenveno.dpframes;

public class Vector2 {
    private float x;
    private float y;
    public Vector2() {
        x = y = 0;
    }
    public float length() {
        return (float) Math.sqrt(x * x + y * y);
    }
    public float getX() {
        return x;
    }
    public float getY() {
        return y;
    }
    @Override
    public String toString() {
        return String.format("(%.4f, %.4f)", x, y);
    }
    public Vector2(Vector2 v) {
        x = v.x;
        y = v.y;
    }
    public static Vector2 normalize(Vector2 a) {
        float length = a.length();
        // A zero-length vector comes back as zero instead of dividing by zero.
        if(length == 0)
            return new Vector2();
        else
            return new Vector2(a.x / length, a.y / length);
    }
    public Vector2 set(float x, float y) {
        this.x = x;
        this.y = y;
        return this;
    }
    public Vector2 copyFrom(Vector2 v) {
        this.x = v.getX();
        this.y = v.getY();
        return this;
    }
    public static Vector2 subtract(Vector2 a, Vector2 b) {
        return new Vector2(a.x - b.x, a.y - b.y);
    }
    public Vector2 add(Vector2 v) {
        x += v.getX();
        y += v.getY();
        return this;
    }
    public Vector2(float x, float y) {
        this.x = x;
        this.y = y;
    }
    public static float angleBetween(Vector2 a, Vector2 b) {
        Vector2 v1 = normalize(a);
        Vector2 v2 = normalize(b);
        // The result is in radians as the difference of the two directions and is not wrapped; for
        // (1,0) and (0,1) it is about 1.5708. The lengths of the inputs do not matter.
        return (float) (Math.atan2(v2.y, v2.x) - Math.atan2(v1.y, v1.x));
    }
}

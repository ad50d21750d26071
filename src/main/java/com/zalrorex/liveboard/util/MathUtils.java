/*
 * Plane geometry on PointF values: distance from a point to a line, nearness to a segment,
 * point-to-point distance and triangle containment.
 */
package com.zalrorex.liveboard.util;

import android.graphics.PointF;

public class MathUtils {

    public static float calculateDistance(PointF handPoint, PointF linePoint1, PointF linePoint2) {
        // Perpendicular distance from handPoint to the infinite line through the two points: twice
        // the triangle's area divided by the base length. If the two points coincide, the divisor
        // is 0 and the result is not finite.
        double lengthSegment = Math.abs((linePoint2.y - linePoint1.y) * handPoint.x - (linePoint2.x - linePoint1.x) * handPoint.y + linePoint2.x * linePoint1.y - linePoint2.y * linePoint1.x);
        double lengthLine = Math.sqrt((linePoint2.y - linePoint1.y) * (linePoint2.y - linePoint1.y) + (linePoint2.x - linePoint1.x) * (linePoint2.x - linePoint1.x));
        double distance = lengthSegment / lengthLine;
        return (float) distance;
    }

    public static boolean isPointInRangeFromSegment(PointF handPoint, PointF linePoint1, PointF linePoint2, float range) {
        float sum = calculateDistance(handPoint, linePoint1) + calculateDistance(handPoint, linePoint2);
        float length = calculateDistance(linePoint1, linePoint2);
        // The summed distance to both endpoints equals the segment length on the segment and grows
        // away from it, so this accepts an ellipse-shaped band around the segment whose width
        // depends on range.
        return sum <= length + range && sum >= length - range;
    }

    private static float calculateDistance(PointF p0, PointF p1) {
        return (float) Math.sqrt(Math.pow((p0.x - p1.x), 2) + Math.pow((p0.y - p1.y), 2));
    }

    public static float calculateDistance(float x1, float y1, float x2, float y2) {
        return (float) Math.sqrt(Math.pow((x1 - x2), 2) + Math.pow((y1 - y2), 2));
    }

    public static boolean isInsideTriangle(PointF t1, PointF t2, PointF t3, PointF point) {
        double A = calculateTriangleArea(t1, t2, t3);
        double A1 = calculateTriangleArea(point, t2, t3);
        double A2 = calculateTriangleArea(t1, point, t3);
        double A3 = calculateTriangleArea(t1, t2, point);

        // Areas are truncated to int before comparing. Example: triangle (0,0),(4,0),(0,4) has
        // area 8, and point (1,1) gives 4 + 2 + 2 = 8, so it is inside.
        return (int) A == (int) (A1 + A2 + A3);
    }

    private static double calculateTriangleArea(PointF t1, PointF t2, PointF t3) {
        return Math.abs((t1.x * (t2.y - t3.y) + t2.x * (t3.y - t1.y) + t3.x * (t1.y - t2.y)) / 2.0);
    }

}

/*
 * Checks two coordinate helpers in Utils against fixed values: the projection of latitude and
 * longitude into ETRS-TM35FIN easting and northing strings, and the great-circle distance in
 * metres.
 */
package com.example.neviroadimager.data;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Map;

public class UtilsTest {
    @Test
    public void toETRSTM35FINProjectsFinlandAndZeroesPointsOutsideIt() {
        // On the central meridian: easting 500 000 m, northing the GRS80 meridian arc to 60° × 0.9996
        Map<String, String> centre = Utils.toETRSTM35FIN(60.0, 27.0);
        assertEquals(500000.0, Double.parseDouble(centre.get("x")), 0.001);
        assertEquals(6651411.19, Double.parseDouble(centre.get("y")), 0.01);
        // A degree west and east of it lie mirrored
        Map<String, String> west = Utils.toETRSTM35FIN(60.0, 26.0);
        Map<String, String> east = Utils.toETRSTM35FIN(60.0, 28.0);
        assertEquals(1000000.0, Double.parseDouble(west.get("x")) + Double.parseDouble(east.get("x")), 0.001);
        assertEquals(west.get("y"), east.get("y"));
        assertEquals(444223.73, Double.parseDouble(west.get("x")), 0.01);

        Map<String, String> outside = Utils.toETRSTM35FIN(50.0, 27.0);
        assertEquals("0", outside.get("x"));
        assertEquals("0", outside.get("y"));
    }

    @Test
    public void calculateDistanceIsHaversineMetres() {
        // One degree of latitude is 111 194.93 m, which puts the sphere radius at about 6 371 km;
        // a degree of longitude at 60° is just under half of that, because cos 60° = 0.5 and the
        // great circle runs inside the parallel.
        assertEquals(111194.93, Utils.calculateDistance(60.0, 25.0, 61.0, 25.0), 0.01);
        assertEquals(55596.93, Utils.calculateDistance(60.0, 25.0, 60.0, 26.0), 0.01);
        assertEquals(0.0, Utils.calculateDistance(60.0, 25.0, 60.0, 25.0), 0.0);
    }
}

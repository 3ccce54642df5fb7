/*
 * Holds one mutable static string, tag, shared across the process and null until something assigns
 * it.
 */
package com.braderel.coreplayer;

public class PlayerConfig {
    public static String tag;
}

/*
 * Holds one band as low, central and high bin indices.
 */
package com.ralsarix.processing;

public class Octave {
    public int low;
    public int central;
    public int high;
}

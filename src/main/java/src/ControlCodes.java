/*
 * Holds two fixed short tables: 24 text ids and 4 icon ids.
 */
package src;

public interface ControlCodes {
   short[] TEXT_IDS = new short[]{139, 156, 140, 141, 142, 143, 144, 157, 145, 146, 147, 148, 149, 158, 150, 151, 152, 153, 134, 155, 135, 136, 137, 138};

   short[] ICON_IDS = new short[]{101, 74, 80, 84};
}

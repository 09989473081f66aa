/*
 * Holds one fixed table of five short model resource values.
 */
package src;

public interface GearTable {

    short[] MODEL_RESOURCES = new short[]{5, 13, 3, 7, 6};
}

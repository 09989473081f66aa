/*
 * Holds one fixed table of four int font image values.
 */
package src;

public interface LayerIndexTable {
   int[] fontImages = new int[]{46, 49, 45, 47};
}

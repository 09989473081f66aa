package src;

/**
 * Build settings: storeType 1 sends the store link to the first URL prefix of /xjoys.txt, any
 * other value to the second.
 */
final class Settings {
    static int storeType;
}

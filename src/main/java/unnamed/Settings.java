/*
 * Global static game settings: the number of levels, the current level and five flags.
 */
package unnamed;

final class Settings {

     Settings() {
    }

    static boolean flagA = true;
    static int levelCount = 2;
    static boolean flagB = true;
    static int currentLevel = 1;
    static boolean flagC = true;
    static boolean flagD = true;
    static boolean flagE = true;

}

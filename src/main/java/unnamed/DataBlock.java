/*
 * Plain holder of arrays, two ints and three flags, with flagC starting true.
 */
package unnamed;

final class DataBlock {

    char chars[];
    int intA;
    int intB;
    short shorts[];
    int ints[];
    boolean flagA;
    boolean flagB;
    int ints2[];
    boolean flagC;

    DataBlock() {
        flagC = true;
    }
}

package unnamed;

/**
 * One resource entry as Game.loadResource hands it out: its bytes, until release drops them.
 */
final class ResourceBlock {

    byte[] bytes;

    ResourceBlock(byte[] data) {
        bytes = data;
    }

    /**
     * After release, bytes is null, so a holder must not read them again.
     */
    void release() {
        bytes = null;
    }
}

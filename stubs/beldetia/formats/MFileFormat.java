/*
 * Stand-in for the file format descriptor of the structure toolkit, which no registry serves. All
 * formats of the stand-in are text: no flag is set.
 */
package beldetia.formats;

public class MFileFormat {

    private final String name;

    MFileFormat(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean isFlagSet(long flag) {
        return false;
    }
}

/**
 * Fixed list of character names.
 */
public interface CharacterNames {
    /**
     * The same seven names are shared by every class that implements this interface.
     */
    String[] characterNames = {
        "Caspian",
        "Petr",
        "Lucy",
        "Trumpkin",
        "Brannoc",
        "Tiveld",
        "Ormund"
    };
}

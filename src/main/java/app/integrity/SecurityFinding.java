/*
 * Immutable result of one check: a level, a code, an optional path, and whether the finding blocks
 * entry.
 */
package app.integrity;

/** Resultado corto de una verificación de seguridad. */
public final class SecurityFinding {
    public final int level;
    public final String code;
    public final boolean blocking;
    public final String path;

    /**
     * Note that path comes before blocking in the constructor.
     */
    public SecurityFinding(int level, String code, String path, boolean blocking) {
        this.level = level;
        this.code = code;
        this.blocking = blocking;
        this.path = path;
    }

}

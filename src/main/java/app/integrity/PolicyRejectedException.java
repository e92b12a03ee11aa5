/*
 * Checked exception that carries a numeric code, a reason and a detail for a policy rejection; its
 * message is always the fixed text "rejected".
 */
package app.integrity;

/**
 * Rechazo explícito de la política de seguridad.
 */
public final class PolicyRejectedException extends Exception {
    public final int code;
    public final String reason;
    public final String detail;

    public PolicyRejectedException(int code, String reason, String detail) {
        super("rejected");
        this.code = code;
        this.reason = reason;
        this.detail = detail;
    }
}

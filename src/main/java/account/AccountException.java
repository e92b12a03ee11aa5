/*
 * Checked exception whose message and errorCode both hold the given code.
 */
package account;

public final class AccountException extends Exception {
    public final String errorCode;

    public AccountException(String errorCode) {
        super(errorCode);
        this.errorCode = errorCode;
    }
}

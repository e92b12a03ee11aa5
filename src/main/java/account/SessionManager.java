package account;

/**
 * Hands the game launch the identity token that the account service issued for a character.
 */
public final class SessionManager {

    private SessionManager() {
    }

    /**
     * The identity token held for this nickname, or null when none is held, it belongs to another
     * character or it has expired.
     */
    public static String identityToken(String nickname) {
        synchronized (AccountSession.class) {
            String token = AccountSession.token;
            if (token == null || token.isEmpty() || nickname == null || !nickname.equals(AccountSession.name)
                    || AccountSession.expiresAt <= System.currentTimeMillis()) {
                return null;
            }
            return token;
        }
    }
}

/*
 * Tests SecurityPolicy's checks on a signed policy's JSON fields. validatePolicyTimes is driven
 * with policies that sit just inside or just outside each limit: version, issue time ahead of the
 * clock, expiry, total lifetime and minimum build. The rollback test first records a policy with
 * storeHighestVersion. It then shows that checkRollback compares both policy_version and
 * issued_at_ms against that stored mark, which it keeps in the app's Context.
 */
package app.integrity;

import static org.junit.Assert.assertThrows;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The signed policy's time window, minimum build and anti-rollback rules. */
@RunWith(RobolectricTestRunner.class)
public class SecurityPolicyTest {
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000.
     */
    static final long DAY = 86_400_000L;

    static JSONObject policy(int version, long issuedAt, long expiresAt, int minimumBuild) throws Exception {
        return new JSONObject().put("policy_version", version).put("issued_at_ms", issuedAt)
                .put("expires_at_ms", expiresAt).put("minimum_mobile_build", minimumBuild);
    }

    @Test
    public void policyTimesVersionAndMinimumBuildAreEnforced() throws Exception {
        long now = System.currentTimeMillis();
        // Both pass: a policy issued a day ago and expiring in a day, and one issued a minute in
        // the future that lives just under 30 days, so a one-minute clock lead is tolerated.
        SecurityPolicy.validatePolicyTimes(policy(1, now - DAY, now + DAY, 81));
        SecurityPolicy.validatePolicyTimes(policy(1, now + 60_000L, now + 30 * DAY, 1));

        // Refused in turn: version 0, an issue time six minutes ahead, an expiry one millisecond
        // past, a 32-day lifetime (issued a day ago, expiring in 31) and a minimum build of 82,
        // while 81 passed above.
        assertThrows(SecurityException.class, () -> SecurityPolicy.validatePolicyTimes(policy(0, now, now + DAY, 81)));
        assertThrows(SecurityException.class, () -> SecurityPolicy.validatePolicyTimes(policy(1, now + 6 * 60_000L, now + DAY, 81)));
        assertThrows(SecurityException.class, () -> SecurityPolicy.validatePolicyTimes(policy(1, now - 2 * DAY, now - 1, 81)));
        assertThrows(SecurityException.class, () -> SecurityPolicy.validatePolicyTimes(policy(1, now - DAY, now + 31 * DAY, 81)));
        assertThrows(SecurityException.class, () -> SecurityPolicy.validatePolicyTimes(policy(1, now, now + DAY, 82)));
    }

    @Test
    public void anOlderPolicyThanTheHighestSeenIsRefused() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        long now = System.currentTimeMillis();
        JSONObject seen = policy(3, now - 1000, now + DAY, 81);
        // checkRollback passes while nothing is stored yet; storeHighestVersion then marks version
        // 3 issued at now − 1000.
        SecurityPolicy.checkRollback(context, seen);
        SecurityPolicy.storeHighestVersion(context, seen);

        // Against that mark, version 2 is refused and version 3 issued earlier (now − 2000) is
        // refused. The same policy, version 3 issued later, and version 4 even with an older issue
        // time are all accepted.
        assertThrows(SecurityException.class, () -> SecurityPolicy.checkRollback(context, policy(2, now, now + DAY, 81)));
        assertThrows(SecurityException.class, () -> SecurityPolicy.checkRollback(context, policy(3, now - 2000, now + DAY, 81)));
        SecurityPolicy.checkRollback(context, seen);
        SecurityPolicy.checkRollback(context, policy(3, now, now + DAY, 81));
        SecurityPolicy.checkRollback(context, policy(4, now - 5000, now + DAY, 81));

        // A lower version stored later does not lower the mark.
        SecurityPolicy.storeHighestVersion(context, policy(2, now, now + DAY, 81));
        // The mark still holds version 3, so version 2 stays refused.
        assertThrows(SecurityException.class, () -> SecurityPolicy.checkRollback(context, policy(2, now, now + DAY, 81)));
    }
}

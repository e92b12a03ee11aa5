/*
 * Checks that AccountApi.parseIsoDate reads UTC timestamps with and without milliseconds as epoch
 * milliseconds, and gives 0 for another layout.
 */
package account;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AccountApiTest {

    @Test
    public void parseIsoDateReadsBothFormsOfTheServiceAndZeroOtherwise() {
        assertEquals(4070908800123L, AccountApi.parseIsoDate("2099-01-01T00:00:00.123Z"));
        assertEquals(4070908800000L, AccountApi.parseIsoDate("2099-01-01T00:00:00Z"));
        assertEquals(0L, AccountApi.parseIsoDate("2099-01-01 00:00"));
    }
}

package standin;

import android.accounts.Account;
import android.content.ContentResolver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * Stand-in for the part of the framework's SyncManager that the host leaves out: a sync that was
 * requested and not yet run or cancelled is pending. Registered in robolectric.properties.
 */
@Implements(ContentResolver.class)
public class SyncManagerShadow extends ShadowContentResolver {

    @Implementation
    protected static boolean isSyncPending(Account account, String authority) {
        Status status = getStatus(account, authority);
        return status != null && status.syncRequests > 0;
    }
}

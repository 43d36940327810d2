package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import com.sec.android.sCloudRelayData.RemoteService.AuthInformation;
import com.sec.android.sCloudRelayData.RemoteService.IsCloudRemoteService;

import org.robolectric.RuntimeEnvironment;

/**
 * Stand-in for the relay (sign-in) app's IsCloudRemoteService, bound for its access-token intent.
 * It hands out the cloud stand-in's current token, fetched again when fresh credentials are asked
 * for, with the base URL in baseUrl (a setting); a test may set a non-zero status.
 */
public class RelayServiceStandIn extends IsCloudRemoteService.Stub {
    public static final String ACTION = "com.sec.android.samsungcloudsync.AccessToken";
    public static final String PACKAGE = "com.sec.android.sCloudRelayData";

    public volatile int status = 0;
    public volatile String baseUrl;
    public volatile String userId = "user-1";
    public volatile String regId = "device-1";
    private final CloudServerStandIn mCloud;
    private String mAccessToken = null;

    private RelayServiceStandIn(CloudServerStandIn cloud) {
        mCloud = cloud;
        baseUrl = cloud.getBaseUrl();
    }

    /** Makes the relay app's service bindable for its intent. */
    public static RelayServiceStandIn install(CloudServerStandIn cloud) {
        RelayServiceStandIn relay = new RelayServiceStandIn(cloud);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(ACTION).setPackage(PACKAGE), new ComponentName(PACKAGE, "RemoteService"), relay);
        return relay;
    }

    @Override
    public synchronized AuthInformation getAuthInformation(boolean bFresh) {
        if (bFresh || mAccessToken == null) {
            mAccessToken = mCloud.getAccessToken();
        }
        AuthInformation info = new AuthInformation();
        info.status = status;
        info.userId = userId;
        info.regId = regId;
        info.accessToken = mAccessToken;
        info.baseUrl = baseUrl;
        return info;
    }
}

package com.sec.android.sCloudRelayData.RemoteService;

import com.sec.android.sCloudRelayData.RemoteService.AuthInformation;

interface IsCloudRemoteService {
    AuthInformation getAuthInformation(boolean bFresh);
}

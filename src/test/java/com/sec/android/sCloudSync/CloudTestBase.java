package com.sec.android.sCloudSync;

import android.accounts.Account;

import org.junit.After;
import org.junit.Before;

/** A device with the providers, the account and the cloud and relay stand-ins. */
public abstract class CloudTestBase {
    protected Account mAccount;

    @Before
    public void setUpCloud() throws Exception {
        Host.installProviders();
        mAccount = Host.addAccount("user@example.com");
        Host.startCloud();
    }

    @After
    public void tearDownCloud() {
        Host.stopCloud();
    }
}

package com.sec.android.sCloudSync.IDataSync;

parcelable DataSyncResult;

/*
 * Path and parameter fragments for a key-value store API. Each path ends in "?" or an action, so
 * fragments starting with "&", such as START and COUNT, can be appended after it.
 */
package com.sec.android.sCloudSync.Util;

public interface KVSConstants {
       String ITEMS = "/kvs/items?";
    String UPDATE = "/kvs/updates?";
    String START = "&start=";
    String COUNT = "&count=";
    String SET = "/kvs/?action=set";
    String DELETE = "/kvs/?action=delete";
    String GETKEYS = "/kvs/keys?";
    String GETKEY = "/kvs/key?";
    String ITEM = "/kvs/item?";
    String TIMESTAMP = "/kvs/timestamp?";
    String START_WITH = "&start_with=";
    String START_TIMESTAMP = "&start_timestamp=";
}

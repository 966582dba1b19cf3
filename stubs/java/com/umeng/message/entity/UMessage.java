/* Stand-in for a Umeng push message: a run builds one and hands it to the click handler. */
package com.umeng.message.entity;

import java.util.Map;

public class UMessage {
    public String custom;
    public Map<String, String> extra;
}

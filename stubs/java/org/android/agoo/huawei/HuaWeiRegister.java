/* Stand-in for the Umeng Huawei push channel (a phone vendor's push service): registers nothing. */
package org.android.agoo.huawei;

import android.app.Application;

public class HuaWeiRegister {
    public static void register(Application application) {
    }
}

// Stand-in for the billing service: every user is unpaid.
package com.duy.common.purchase;

import android.content.Context;

public class PremiumChecker {
    public static boolean isPremium(Context context) {
        return false;
    }
}

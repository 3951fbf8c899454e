// Stand-in for the ad service: shows a plain placeholder where a banner would be.
package core.ads;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.TextView;

public class BannerAdManager {
    private final Activity activity;

    public BannerAdManager(Activity activity) {
        this.activity = activity;
    }

    public void showBanner(ViewGroup container) {
        TextView placeholder = new TextView(activity);
        placeholder.setText("Ad");
        placeholder.setBackgroundColor(0xFFFFE082);
        placeholder.setTextColor(0xFF000000);
        container.removeAllViews();
        container.addView(placeholder);
    }
}

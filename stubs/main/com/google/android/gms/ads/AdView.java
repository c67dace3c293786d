// Stand-in for the ads SDK's AdView: no ad service and no network; loadAd shows a plain banner.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest adRequest) {
        setBackgroundColor(Color.GRAY);
    }
}

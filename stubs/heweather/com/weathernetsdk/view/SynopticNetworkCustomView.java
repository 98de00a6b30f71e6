// Stand-in for the HeWeather SDK's SynopticNetworkCustomView (vendor SDK, not served). No network:
// show() displays the location set through HeWeatherConfig.init, in the chosen text colour.
package heweather.com.weathernetsdk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class SynopticNetworkCustomView extends TextView {
    public SynopticNetworkCustomView(Context context) {
        super(context);
    }

    public SynopticNetworkCustomView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setViewGravity(String gravity) {
        setGravity("left".equals(gravity) ? Gravity.LEFT | Gravity.CENTER_VERTICAL : Gravity.CENTER);
    }

    public void setViewType(String type) {
        setSingleLine(!"vertical".equals(type));
    }

    public void setViewStyle(String style) {
    }

    public void setViewTextColor(int color) {
        setTextColor(color);
    }

    public void show() {
        setText(HeWeatherConfig.location == null ? "" : HeWeatherConfig.location);
    }
}

// Stand-in for the HeWeather widget SDK's HeWeatherConfig (vendor SDK, not served). It only keeps the
// key and location handed to init; the stand-in widget shows the location.
package heweather.com.weathernetsdk.view;

public class HeWeatherConfig {
    static String key;
    static String location;

    public static void init(String key, String location) {
        HeWeatherConfig.key = key;
        HeWeatherConfig.location = location;
    }
}

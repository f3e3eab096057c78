/*
 * The getters return the stored values as they are, so lives may be null or empty. Each Live keeps
 * temperature as text, not as a number.
 */
package com.zalberio.nfghddfg.vest.weibao.model;

import java.util.List;

/** Weather service reply: status "1" is success; lives holds the current weather. */
public class WeatherResponse {
    private String status;
    private String info;
    private List<Live> lives;

    public String getStatus() { return status; }
    public String getInfo() { return info; }
    public List<Live> getLives() { return lives; }

    /**
     * A static nested class, so it can be created without an outer WeatherResponse.
     */
    public static class Live {
        private String weather;
        private String temperature;

        public String getWeather() { return weather; }
        public String getTemperature() { return temperature; }
    }
}

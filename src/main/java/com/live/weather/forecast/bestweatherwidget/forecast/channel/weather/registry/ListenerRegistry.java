package com.live.weather.forecast.bestweatherwidget.forecast.channel.weather.registry;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The listeners of one kind of change (WeatherAdHolder holds one for each kind). A listener is
 * held once however often it registers, and the list may change while it is being walked.
 */
public class ListenerRegistry<T> {
    private final CopyOnWriteArrayList<T> listeners = new CopyOnWriteArrayList<>();

    public void register(T listener) {
        listeners.addIfAbsent(listener);
    }

    public void unregister(T listener) {
        listeners.remove(listener);
    }

    public List<T> getListeners() {
        return listeners;
    }
}

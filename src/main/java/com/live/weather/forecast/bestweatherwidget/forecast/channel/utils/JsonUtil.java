/*
 * Deserializes JSON text into an instance of a given class with Gson, passing the class through a
 * ParameterizedType wrapper. Null json or malformed JSON yields null.
 */
package com.live.weather.forecast.bestweatherwidget.forecast.channel.utils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public class JsonUtil {

    public static <T> T fromJson(String json, Class<T> classOfT) {
        T object = null;
        if (json != null) {
            try {
                Gson gson = new Gson();
                // Gson picks its adapter from the raw type, which is classOfT itself, so the
                // result is a classOfT.
                object = gson.fromJson(json, new GenericTypeToken<>(classOfT));
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
        }
        return object;
    }

    /**
     * ParameterizedType whose raw type and single type argument are both the wrapped class, with
     * no owner type.
     */
    public static class GenericTypeToken<T> implements ParameterizedType {

        private Class<T> type;

        public GenericTypeToken(Class<T> type) {
            super();
            this.type = type;
        }

        @Override
        public Type[] getActualTypeArguments() {
            return new Type[]{type};
        }

        @Override
        public Type getRawType() {
            return type;
        }

        @Override
        public Type getOwnerType() {
            return null;
        }
    }

}

/*
 * Converts a Retrofit response body into T with Gson. The text is read once and its code field is
 * checked; the body is then either passed through unchanged or rebuilt before the type adapter
 * reads it.
 */
package com.altevan.consumer.net;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Converter;

//json处理
public class MyResponseBodyConverter<T> implements Converter<ResponseBody, T> {

    private final Gson gson;
    private final TypeAdapter<T> adapter;

    MyResponseBodyConverter(Gson gson, TypeAdapter<T> adapter) {
        this.gson = gson;
        this.adapter = adapter;
    }

    @Override
    public T convert(ResponseBody value) throws IOException {
        // 响应体只能读取一次
        String body = value.string();
        try {
            JSONObject object = new JSONObject(body);
            String result = object.optString("code");
            Reader reader;
            // Only code "0" keeps the body intact. For example,
            // {"code":"2","message":"m","data":[1]} is rebuilt as
            // {"code":"2","message":"m","data":{}}, so on failure the adapter always sees data as
            // an empty object.
            if ("0".equals(result)) {
                reader = new StringReader(body);
            } else {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("code", object.getString("code"));
                jsonObject.put("message", object.getString("message"));
                jsonObject.put("data", new JSONObject());
                reader = new StringReader(jsonObject.toString());
            }
            JsonReader jsonReader = gson.newJsonReader(reader);
            return adapter.read(jsonReader);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("zcj", "" + e.toString());
            // the caller gets an error, not a null result
            throw new IOException(e);
        } finally {
            value.close();
        }
    }
}

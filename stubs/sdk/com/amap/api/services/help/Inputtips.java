package com.amap.api.services.help;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for AMap's input tips service (the AMap search SDK is not available here): looks the
 * keyword up in the place list amap-places.tsv (name, address, city, longitude, latitude; tab-separated,
 * UTF-8, at the class path root) and answers the places of the query's city whose name contains it.
 */
public class Inputtips {
    private final InputtipsQuery query;
    private InputtipsListener listener;

    public interface InputtipsListener {
        void onGetInputtips(List<Tip> tips, int rCode);
    }

    public Inputtips(Context context, InputtipsQuery query) {
        this.query = query;
    }

    public void setInputtipsListener(InputtipsListener listener) {
        this.listener = listener;
    }

    /** Searches on a worker thread and answers on the main thread with code 1000 (success). */
    public void requestInputtipsAsyn() {
        final InputtipsListener target = listener;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<Tip> tips = search();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        target.onGetInputtips(tips, 1000);
                    }
                });
            }
        }).start();
    }

    private List<Tip> search() {
        List<Tip> tips = new ArrayList<Tip>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                Inputtips.class.getResourceAsStream("/amap-places.tsv"), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] f = line.split("\t");
                if (f.length == 5 && f[0].contains(query.keyword) && f[2].equals(query.city)) {
                    tips.add(new Tip(f[0], f[1], new LatLonPoint(Double.parseDouble(f[3]),
                            Double.parseDouble(f[4]))));
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return tips;
    }
}

package kz.ralledex.app;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

class MyFirebaseInstanceIDService$1 implements Callback {
    final MyFirebaseInstanceIDService service;

    MyFirebaseInstanceIDService$1(MyFirebaseInstanceIDService service) {
        this.service = service;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        (new Handler(Looper.getMainLooper())).post(new Runnable() {
            @Override
            public void run() {
                try {
                    Toast.makeText(service.getApplicationContext(), "Ошибка", Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
        e.printStackTrace();
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        response.close();
        if (response.isSuccessful()) {
            (new Handler(Looper.getMainLooper())).post(new Runnable() {
                @Override
                public void run() {
                    Log.e("BRAT11111", "YES");
                }
            });
        } else {
            (new Handler(Looper.getMainLooper())).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        Toast.makeText(service.getApplicationContext(), "Ошибка", Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });
        }
    }
}

package com.baidu.pcdnlib.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.baidu.pcdnlib.log.Log2;
import com.baidu.pcdnlib.service.PcdnServiceStub;

public class PCDNService extends Service {

    public PCDNService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log2.println(5, "PCDNService onBind");
        // The heartbeat comes from the binding intent's "interval" extra and is 500 when that
        // extra is absent.
        int heart = intent.getIntExtra("interval", 500);
        // Each bind builds a new stub on the application context.
        return new PcdnServiceStub(this.getApplicationContext(), heart);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log2.println(5, "PCDNService onDestroy");
    }
}

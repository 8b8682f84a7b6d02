/*
 * Bound service that hands each binding client a new PcdnServiceStub built on the application
 * context, logging binds and destruction.
 */
package com.baidu.pcdnlib.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.baidu.pcdnlib.log.Log2;
import com.baidu.pcdnlib.service.PcdnServiceStub;

public class PCDNService extends Service {

    public PCDNService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log2.println(Log.WARN, "PCDNService onBind");
        // The client's "interval" extra, 500 when absent, is passed on to the stub.
        int interval = intent.getIntExtra("interval", 500);
        return new PcdnServiceStub(this.getApplicationContext(), interval);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log2.println(Log.WARN, "PCDNService onDestroy");
    }
}

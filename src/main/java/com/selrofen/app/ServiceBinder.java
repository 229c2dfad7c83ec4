/*
 * Lets a client bound in the same process reach the service object directly; the client must cast
 * getService to the concrete class.
 */
package com.selrofen.app;

import android.app.Service;
import android.os.Binder;

/**
 * Hands a bound client its service.
 */
public class ServiceBinder extends Binder {

    private final Service service;

    public ServiceBinder(Service service) {
        this.service = service;
    }

    public Service getService() {
        return service;
    }
}

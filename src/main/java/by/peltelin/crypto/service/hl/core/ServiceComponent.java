/*
 * Base for the classes here that hold the remote crypto service proxy and reach it through a
 * protected getter.
 */
package by.peltelin.crypto.service.hl.core;

import by.peltelin.crypto.ipc.ServiceCrypto;

public class ServiceComponent {

    private final ServiceCrypto service;

    protected ServiceComponent(ServiceCrypto service) {
        this.service = service;
    }

    protected ServiceCrypto getService() {
        return service;
    }
}

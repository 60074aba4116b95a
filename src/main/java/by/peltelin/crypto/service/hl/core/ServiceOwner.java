/*
 * Makes the service proxy reachable from outside the class hierarchy by widening getService to
 * public.
 */
package by.peltelin.crypto.service.hl.core;

import by.peltelin.crypto.ipc.ServiceCrypto;

public class ServiceOwner extends ServiceComponent {

    public ServiceOwner(ServiceCrypto service) {
        super(service);
    }

    @Override
    public ServiceCrypto getService() {
        return super.getService();
    }
}

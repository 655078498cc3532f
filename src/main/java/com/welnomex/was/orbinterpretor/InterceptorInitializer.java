package com.welnomex.was.orbinterpretor;

import org.omg.CORBA.LocalObject;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.ORBInitInfoPackage.DuplicateName;
import org.omg.PortableInterceptor.ORBInitializer;

/**
 * Registers one Interceptor as both the client and the server request interceptor of an ORB
 * started with the property org.omg.PortableInterceptor.ORBInitializerClass.<this class's name>.
 */
public class InterceptorInitializer extends LocalObject implements ORBInitializer {

    public void pre_init(ORBInitInfo info) {
        Interceptor interceptor = new Interceptor();
        try {
            info.add_client_request_interceptor(interceptor);
            info.add_server_request_interceptor(interceptor);
        } catch (DuplicateName e) {
            throw new org.omg.CORBA.INITIALIZE(e.name);
        }
    }

    public void post_init(ORBInitInfo info) {
    }
}

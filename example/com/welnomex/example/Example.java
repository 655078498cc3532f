package com.welnomex.example;

import com.welnomex.command.CommandAgent;
import com.welnomex.was.orbinterpretor.InterceptorInitializer;
import java.nio.ByteBuffer;
import java.util.Properties;
import org.omg.CORBA.Any;
import org.omg.CORBA.ARG_IN;
import org.omg.CORBA.NVList;
import org.omg.CORBA.ORB;
import org.omg.CORBA.Request;
import org.omg.CORBA.ServerRequest;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.PortableServer.DynamicImplementation;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;

/**
 * The host application's part, in one JVM: a server ORB on loopback serves a TokenEcho, a client
 * ORB calls it twice remotely, then the server ORB calls its own reference (the local path).
 */
public class Example {

    public static void main(String[] args) throws Exception {
        String[] words = args.length > 0 ? args : new String[]{"hello", "world"};
        ORB server = startOrb(true);
        ORB client = startOrb(true);
        org.omg.CORBA.Object local = serve(server);
        org.omg.CORBA.Object remote = client.string_to_object(server.object_to_string(local));
        System.out.println("remote call: " + call(remote, words[0]));
        System.out.println("remote call: " + call(remote, words.length > 1 ? words[1] : words[0]));
        System.out.println("local call: " + call(local, words[0]));
        client.destroy();
        server.destroy();
    }

    /** An ORB on loopback, with the interceptor registered when instrumented. */
    public static ORB startOrb(boolean instrumented) {
        Properties props = new Properties();
        props.put("com.sun.corba.ee.ORBServerHost", "127.0.0.1");
        if (instrumented) {
            props.put("org.omg.PortableInterceptor.ORBInitializerClass." + InterceptorInitializer.class.getName(), "");
        }
        return ORB.init(new String[0], props);
    }

    /** Activates a TokenEcho in the ORB's root POA and returns its reference. */
    public static org.omg.CORBA.Object serve(ORB orb) throws Exception {
        POA poa = POAHelper.narrow(orb.resolve_initial_references("RootPOA"));
        poa.the_POAManager().activate();
        return poa.servant_to_reference(new TokenEcho());
    }

    /** Calls echo through DII and returns the servant's answer. */
    public static String call(org.omg.CORBA.Object target, String text) {
        Request request = target._request("echo");
        request.add_in_arg().insert_string(text);
        request.set_return_type(((ObjectImpl) target)._orb().get_primitive_tc(TCKind.tk_string));
        request.invoke();
        return request.return_value().extract_string();
    }

    /** echo(text) answers the text with the GPS token that the servant's thread holds. */
    public static class TokenEcho extends DynamicImplementation {

        public void invoke(ServerRequest request) {
            NVList args = _orb().create_list(1);
            Any text = _orb().create_any();
            text.type(_orb().get_primitive_tc(TCKind.tk_string));
            args.add_value("text", text, ARG_IN.value);
            request.arguments(args);
            byte[] token = CommandAgent.getGpsToken();
            Any result = _orb().create_any();
            result.insert_string(text.extract_string() + " token:" + (token == null ? 0 : ByteBuffer.wrap(token).getInt()));
            request.set_result(result);
        }

        public String[] _all_interfaces(POA poa, byte[] objectId) {
            return new String[]{"IDL:TokenEcho:1.0"};
        }
    }
}

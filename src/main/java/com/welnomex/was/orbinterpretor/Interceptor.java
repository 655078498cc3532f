/*
 * Carries a per-request token from the CommandAgent across RMI/IIOP calls as a service context and
 * reads it again on the receiving side. On the client, send_request opens a ThreadManager client
 * record and an agent request and attaches the token. handleReceiveReply, reached from
 * receive_reply, receive_exception and receive_other, ends both. On the server,
 * receive_request_service_contexts stores the incoming token in serverToken and connects the agent
 * request. send_reply, send_exception and send_other then complete it and close the server record.
 * All four handlers do nothing while the probe is disabled, and empty context data marks a local
 * call that they skip.
 */
package com.welnomex.was.orbinterpretor;

import com.welnomex.command.CommandAgent;
import com.welnomex.probe.ProbeSystem;
import com.welnomex.probe.ThreadManager;
import com.ibm.tivoli.cyn.logging.util.LogUtil;
import com.ibm.tivoli.logging.jflt.IExtendedLogger;
import com.ibm.tivoli.logging.jflt.LogLevel;

import org.omg.CORBA.portable.ObjectImpl;
import org.omg.IOP.ServiceContext;
import org.omg.PortableInterceptor.ClientRequestInfo;
import org.omg.PortableInterceptor.ClientRequestInterceptor;
import org.omg.PortableInterceptor.ForwardRequest;
import org.omg.PortableInterceptor.RequestInfo;
import org.omg.PortableInterceptor.ServerRequestInfo;
import org.omg.PortableInterceptor.ServerRequestInterceptor;

/**
 * One instance serves both the client and server sides. Per-request state is kept in a
 * ThreadLocal for each side, so requests on different threads, and a call that a server request
 * makes on its own thread, do not overwrite each other's token.
 */
public class Interceptor implements ClientRequestInterceptor, ServerRequestInterceptor {

    public static final String MSGS_COMPONENT = "CYN.msg.datacollector";
    public static final String TRACE_COMPONENT = "CYN.trc.datacollector";

    public static final String DATACOLLECTOR_MSGS = "com.ibm.tivoli.probe.resource.LogMessages";

    /**
     * Both loggers are built once when the class loads. Within this class only TRC_LOGGER is
     * written to, and only for entry and exit at DEBUG_MIN.
     */
    public static final IExtendedLogger MSG_LOGGER = LogUtil.getMessageLogger(MSGS_COMPONENT, DATACOLLECTOR_MSGS);
    public static final IExtendedLogger TRC_LOGGER = LogUtil.getTraceLogger(TRACE_COMPONENT);    

    /**
     * Holds the raw token bytes of the client request on this thread. send_request sets it and
     * clears it; handleReceiveReply reads it.
     */
    private ThreadLocal token = new ThreadLocal();

    /** The same for the server request: handleReceiveRequest sets it, handleSendReply reads it. */
    private ThreadLocal serverToken = new ThreadLocal();

    private static byte[] BADTOKEN = new byte[]{(byte)255,(byte)255,(byte)255,(byte)255};

    /**
     * Service context id under which the token travels. send_request adds a context with this id
     * and every receiving handler looks it up by the same id, so both ends must use the same
     * value.
     */
    public static final int IBM_TIVOLI_MGR_FOR_WEBSPHERE =  0x49424D22;

    // lazily resolved class used for trace entry/exit
    static Class interceptorClass;
    
    /**
     * Writes the current thread and the agent's current token, as an int, to stdout. The
     * RequestInfo argument is not read.
     */
    private void PrintDiagnoseInformation(RequestInfo ri){
    	System.out.println("----------------------------");
    	System.out.println("current thread:" + Thread.currentThread().toString());
    	System.out.println("GPS token:" + getTokenInt(CommandAgent.getGpsToken()));
    	System.out.println("----------------------------");
    }
    
    /**
     * Prints getTokenInt for a null token, which is 0. It then prints the bytes 0,0,0,128, which
     * give 0x80, printed as "80" and then as 128.
     */
    public static void main(String[] argv){
    	System.out.println(Interceptor.getTokenInt(null));
    	byte[] BADTOKEN = new byte[]{(byte)0,(byte)0,(byte)0,(byte)128};
    	System.out.println(Integer.toHexString(getTokenInt(BADTOKEN)));
    	System.out.println(getTokenInt(BADTOKEN));
    }
    
    /**
     * Reads a four-byte token as a big-endian int. A null token, or any length other than 4, gives
     * 0.
     */
    private static int getTokenInt(byte[] token){
        int result=0;
        if (token == null){
            return 0;
        }else if(token.length != 4){
            return 0;
        }else{
            //this means TOKEN is one integer
            for (int i = 0; i < token.length; i++) {
            	// Each pass shifts the bytes read so far up by 8 bits before ORing in the next
            	// one. For 0,0,0,128 the result goes 0, 0, 0, then 128.
            	result <<=8 ;
                // The mask stops a negative byte from being sign-extended. Byte 255 is -1 in Java
                // and would set all 32 bits; masked it adds only 0xFF, so four 255 bytes give
                // 0xFFFFFFFF, which is -1.
                result |= (0x000000FF) & token[i];
            }
            return result;
        }
    }

    /**
     * Loads ProbeSystem by name before asking it. If that class cannot be found, the method prints
     * the stack trace to stdout and returns false instead of throwing.
     */
    private boolean isProbeEnabled() {
        try {
            Class.forName("com.welnomex.probe.ProbeSystem");
            return ProbeSystem.isProbeEnabled();
        }
        catch (ClassNotFoundException e) { e.printStackTrace(System.out); }
        return false;
    }

	/** Marks the start of an RMI/IIOP server request for the current thread.
	 */
	public static void beforeIIOP_ServerRequest(String className,String methodName){
		final String METHOD = "beforeIIOP_ServerRequest(String className,String methodName)";        
        
        // The level is checked first, so classForName runs only while tracing is on. The resolved
        // class is then cached in interceptorClass and reused by every later trace call.
        if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN)) {
            TRC_LOGGER.entry(LogLevel.DEBUG_MIN, 
                               (interceptorClass == null) ? (interceptorClass = classForName("com.welnomex.was.orbinterpretor.Interceptor")) : interceptorClass,
							   METHOD);
        }
				
		// Opens the ThreadManager server record for this thread. handleReceiveRequest calls this
		// only when a non-empty token arrived, and handleSendReply closes it through
		// afterIIOP_ServerRequest.
		ThreadManager.startIIOPServerRequest(className,methodName);
		
		if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN)) {
            TRC_LOGGER.exit(LogLevel.DEBUG_MIN, 
                               (interceptorClass == null) ? (interceptorClass = classForName("com.welnomex.was.orbinterpretor.Interceptor")) : interceptorClass,
							   METHOD);
        }

	}
	
	/**
	 * Marks the end of an RMI/IIOP server request for the current thread.
	 */
	public static void afterIIOP_ServerRequest(String className, String methodName){
		final String METHOD = "afterIIOP_ServerRequest(String className,String methodName)";        
        
        if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN)) {
            TRC_LOGGER.entry(LogLevel.DEBUG_MIN, 
                               (interceptorClass == null) ? (interceptorClass = classForName("com.welnomex.was.orbinterpretor.Interceptor")) : interceptorClass,
							   METHOD);
        }

        // Takes no names, so it closes whatever server record this thread opened in
        // beforeIIOP_ServerRequest.
        ThreadManager.finishIIOPServerRequest(); 
        
		if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN)) {
            TRC_LOGGER.exit(LogLevel.DEBUG_MIN, 
                               (interceptorClass == null) ? (interceptorClass = classForName("com.welnomex.was.orbinterpretor.Interceptor")) : interceptorClass,
							   METHOD);
        }
		
	}
	
    public Interceptor() {
        System.out.println("Constructor created");
    }
    
    /**
     * The normal, exception and other reply outcomes all go to handleReceiveReply. An agent
     * request started in send_request is therefore ended however the call finishes.
     */
    public void receive_exception(ClientRequestInfo ri) throws ForwardRequest {
    	handleReceiveReply(ri);
    }

    public void receive_other(ClientRequestInfo ri) throws ForwardRequest {
        System.out.println("enter method:receive_other");
    	handleReceiveReply(ri);
    }

    public void receive_reply(ClientRequestInfo ri) {
    	handleReceiveReply(ri);
    }

    /**
     * Only prints a line; no token is attached and no agent request is opened for polls.
     */
    public void send_poll(ClientRequestInfo ri) {
        System.out.println("enter method:send_poll");
    }

    public void send_request(ClientRequestInfo ri) throws ForwardRequest {
        
    	final String METHOD = "send_request(String className,String methodName)";
        
        if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN)) {
            TRC_LOGGER.entry(LogLevel.DEBUG_MIN, 
                               (interceptorClass == null) ? (interceptorClass = classForName("com.welnomex.was.orbinterpretor.Interceptor")) : interceptorClass,
							   METHOD);
        }
        try {
            // With the probe disabled nothing is added to the request, and no ThreadManager or
            // agent request is opened.
            if (!isProbeEnabled()) {
                System.out.println("return since Probe is not enabled.");
                return;
            }
            org.omg.CORBA.Object obj = ri.effective_target();

            // If the effective target is not an ObjectImpl, the ClassCastException goes to the
            // catch below and the request leaves without a context.
            ObjectImpl objImpl = (ObjectImpl) obj;

            ServiceContext sc;

            // A target in the same process gets an empty context instead of a token. The server
            // and reply handlers read zero-length data as a local call and skip all agent work.
            if (objImpl._is_local()) {
                System.out.println("effective_target is an local instance");
                ServiceContext sc_local = new ServiceContext(Interceptor.IBM_TIVOLI_MGR_FOR_WEBSPHERE,new byte[0] );
                // Passing true replaces any context already present under this id instead of
                // raising an error.
                ri.add_request_service_context(sc_local,true);
                //local calls carry an empty service context and keep no token.
				token.set(null);
			    return;
            }else{
                System.out.println("effective_target is not an local instance");
            }

			System.out.println("ORB Client send request");
			// Thread bookkeeping starts before the agent request is opened. The matching
			// afterIIOPClientRequest runs in handleReceiveReply, or below when no token comes.
			beforeIIOPClientRequest("ClientRequestInterceptor","send_request");

            //start gps request first.
            CommandAgent.startGpsRequest();
            System.err.println("......start GPS  Request......");			            

		    // add to the service context field of the requestInfo of the gps token you get from the probe of the agent
		    byte[] gpsToken = CommandAgent.getGpsToken();
		    
		    PrintDiagnoseInformation(ri);
		    //Check if GPStoken is not null.
		    if (gpsToken == null){
		    	// Without a token, the agent request and thread record just opened are closed
		    	// again at once. The request then goes out with no context, so the reply handler
		    	// does no agent work.
		    	System.err.println("get Gps Error!");
		    	CommandAgent.endGpsRequest();
		    	afterIIOPClientRequest("ClientRequestInterceptor","send_request");
		    	return;
		    }
		    
		    System.out.println("get GPS sucessfully, token is:" + getTokenInt(gpsToken));

		    // The token bytes are sent unchanged. handleReceiveReply later compares their int form
		    // with the agent's current token.
		    sc = new ServiceContext(Interceptor.IBM_TIVOLI_MGR_FOR_WEBSPHERE, gpsToken);
		    ri.add_request_service_context(sc, true);
			//thread local.
		    token.set(gpsToken);
		    
		    System.out.println("send request compeletely!");
        }
        catch (Exception e) {
            // Any failure above is printed and swallowed, including a failed cast or an ORB error,
            // so the call itself still goes ahead.
            e.printStackTrace(System.out);
        }

		if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN)) {
            TRC_LOGGER.exit(LogLevel.DEBUG_MIN,
                            (interceptorClass == null) ? (interceptorClass = classForName("com.welnomex.was.orbinterpretor.Interceptor")) : interceptorClass,
                            METHOD);
        }

    }

    
    public void destroy() {
        System.out.println("enter method:destroy");
    }

    public String name() {
        System.out.println("enter method:name");
        // Returns the fully qualified class name as this interceptor's name.
        return this.getClass().getName();
    }
    
    /**
     * The org.omg.CORBA.Object operations, inherited through the interceptor interfaces, are all
     * stubs here. Each one prints its name and returns null, false or 0.
     */
    public org.omg.CORBA.Request _create_request(
        org.omg.CORBA.Context ctx,
        java.lang.String operation,
        org.omg.CORBA.NVList arg_list,
        org.omg.CORBA.NamedValue result,
        org.omg.CORBA.ExceptionList exceptions,
        org.omg.CORBA.ContextList contexts) {
            System.out.println("enter method:_create_request");
            return null;
        }   

        public org.omg.CORBA.Request _create_request(
            org.omg.CORBA.Context ctx,
            java.lang.String operation,
            org.omg.CORBA.NVList arg_list,
            org.omg.CORBA.NamedValue result) {
                System.out.println("enter method:_create_request");
                return null;
            }   
            /**
             * Builds a fresh Interceptor with its own empty ThreadLocals instead of returning this
             * instance.
             */
            public org.omg.CORBA.Object _duplicate() {
                System.out.println("enter method:_duplicate");
                return new Interceptor();
            }   
            public org.omg.CORBA.DomainManager[] _get_domain_managers() {
                System.out.println("enter method:_get_domain_managers");
                return null;
            }   

            public org.omg.CORBA.Object _get_interface_def() {
                System.out.println("enter method:_get_interface_def");
                return null;
            }   

            public org.omg.CORBA.Policy _get_policy(int policy_type){
                System.out.println("enter method:_get_policy");
                return null;
            }   

            public int _hash(int maximum) {
                System.out.println("enter method:_hash");
                return 0;
            }   
            
            public boolean _is_a(java.lang.String logical_type_id) {
                System.out.println("enter method:_is_a");
                return false;
            }   

            public boolean _is_equivalent(org.omg.CORBA.Object that) {
                System.out.println("enter method:_is_equivalent");
                return false;
            }   

            public boolean _non_existent() {
                System.out.println("enter method:_non_existent");
                return false;
            }   
            
            public void _release() {
                System.out.println("enter method:_release");
            }   

            public org.omg.CORBA.Request _request(java.lang.String operation){
                System.out.println("enter method:_request");
                return null;
            }   
            public org.omg.CORBA.Object _set_policy_override(
                    org.omg.CORBA.Policy[] policies,
                    org.omg.CORBA.SetOverrideType set_add) {
                System.out.println("enter method:_set_policy_override");
                return null;
            }
            
            /**
             * The token is picked up at this first server point, before the servant runs.
             * receive_request is left empty.
             */
            public void receive_request_service_contexts(ServerRequestInfo ri) throws ForwardRequest {
                handleReceiveRequest(ri);
            }
            
            public void receive_request(ServerRequestInfo ri) throws ForwardRequest {
            }
            
            /**
             * Normal, exception and other replies all pass to handleSendReply, so the server-side
             * agent request is completed whatever the outcome.
             */
            public void send_exception(ServerRequestInfo ri) throws ForwardRequest {
            	handleSendReply(ri);
            }
            
            public void send_other(ServerRequestInfo ri) throws ForwardRequest {
            	System.out.println("enter method:send_other");
            	handleSendReply(ri);
            }

            public void send_reply(ServerRequestInfo ri) {
            	handleSendReply(ri);
            }
            
            /**
             * Thin static wrappers around ThreadManager. The names are forwarded only when a
             * record starts; afterIIOPClientRequest ignores its arguments.
             */
            public static void beforeIIOPClientRequest(String className,String methodName){
                ThreadManager.startIIOPClientRequest(className,methodName);
            }
            
           public static void afterIIOPClientRequest(String classname,String methodname){
                ThreadManager.finishIIOPClientRequest();
            }
            
            
            private void handleReceiveRequest(ServerRequestInfo ri){
            	final String METHOD = "handleReceiveRequest(ServerRequestInfo ri)";
            	if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN)) {
                    TRC_LOGGER.entry(LogLevel.DEBUG_MIN,
                                     (interceptorClass == null) ? (interceptorClass = classForName("com.welnomex.was.orbinterpretor.Interceptor")) : interceptorClass,
                                     METHOD);
                }
            	
            	if (!isProbeEnabled()) {
                    return;
                }
            
            	System.out.println("enter method:receive_request context");
				try{
					//since here we know token, then put into thread context.
					
					ServiceContext sc = ri.get_request_service_context(Interceptor.IBM_TIVOLI_MGR_FOR_WEBSPHERE);
					// Empty data is the marker send_request adds for a local call, so nothing is
					// stored for it. Otherwise the raw bytes go into serverToken so
					// handleSendReply can complete the same request. If the ORB raises on the
					// lookup, for example because no context has this id, the catch below prints
					// it.
					if (sc.context_data == null || sc.context_data.length <= 0){
						System.out.println("service context is null, receive request exit");
					}else{
						//start GPS receive request                    
						serverToken.set(sc.context_data);
						
						System.out.println("get GPS sucessfully, token is:" + getTokenInt(sc.context_data));
						System.err.println("..........enter the method:handleReceiveRequest............\n");
                        
						// The thread record is opened first, then the agent joins the caller's
						// request by the token's int form. For example, the bytes 0,0,0,128
						// connect to 128.
						beforeIIOP_ServerRequest("ServerRequestInterceptor","receive_request_service_contexts");
                        CommandAgent.connectGpsRequest(getTokenInt(sc.context_data));

					}
					
					if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN)) {
	                    TRC_LOGGER.exit(LogLevel.DEBUG_MIN,
	                                    (interceptorClass == null) ? (interceptorClass = classForName("com.welnomex.was.orbinterpretor.Interceptor")) : interceptorClass,
	                                    METHOD);
	                }
					
				}catch(Exception e){
					System.out.println("service context is null, receive request exit!!!!");
					e.printStackTrace(System.out);
				}
            }
            
        private void handleSendReply(ServerRequestInfo ri){
            	final String METHOD = "handleSendReply(ServerRequestInfo ri)";
            	if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN)) {
                    TRC_LOGGER.entry(LogLevel.DEBUG_MIN,
                                     (interceptorClass == null) ? (interceptorClass = classForName("com.welnomex.was.orbinterpretor.Interceptor")) : interceptorClass,
                                     METHOD);
                }
            	
            	if (!isProbeEnabled()) {
                    System.out.println("return since Probe is not enabled.");
                    return;
                }
				try{
					// The request context is read again so that local calls, whose data is empty,
					// return here without touching the agent or serverToken.
					ServiceContext sc = ri.get_request_service_context(Interceptor.IBM_TIVOLI_MGR_FOR_WEBSPHERE);
					if ((sc.context_data == null) || (0 == sc.context_data.length)){
                        // this is local call.
						System.err.println("can not send reply according to service context conclude");
						return;
					}
                    // This is the token handleReceiveRequest stored for this thread. It is null
                    // when that handler returned early or failed.
                    byte[] GPSToken = (byte[])serverToken.get();
					if (GPSToken == null || GPSToken.length <= 0){
						System.out.println("GPSToken is null, send reply exit");
					}else{
						System.out.println("server send reply");	                    
						System.err.println("..........enter the method:handleSendReply............\n");
						if (!isProbeEnabled()) {
		                    return;
		                }
						
	                    // Completes the agent request under the same int token it was connected
	                    // with, then closes the thread record. This is the reverse of
	                    // handleReceiveRequest's order.
	                    CommandAgent.completeGpsRequest(getTokenInt(GPSToken));
	                    afterIIOP_ServerRequest("ServerRequestInterceptor","receive_reply");
                            
						// Clearing the slot keeps a later request on this thread from being
						// completed under this token.
						serverToken.set(null);
					}
                    
                    if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN)) {
	                    TRC_LOGGER.exit(LogLevel.DEBUG_MIN,
	                                    (interceptorClass == null) ? (interceptorClass = classForName("com.welnomex.was.orbinterpretor.Interceptor")) : interceptorClass,
	                                    METHOD);
	                }

				}catch(Exception e){
					System.out.println("GPSToken is null, send reply exit!!!!");
					e.printStackTrace(System.out);
				}

            }
            
        private void handleReceiveReply(ClientRequestInfo ri){
                final String METHOD = "handleReceiveReply(ClientRequestInfo ri)";
                if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN)) {
                    TRC_LOGGER.entry(LogLevel.DEBUG_MIN,
                                     (interceptorClass == null) ? (interceptorClass = classForName("com.welnomex.was.orbinterpretor.Interceptor")) : interceptorClass,
                                     METHOD);
                }
                
                if (!isProbeEnabled()) {
                    return;
                }

                System.out.println("ORB Client receive reply");

				try{
					// This reads the request context that send_request attached, not a reply
					// context, so the bytes are exactly the ones that were sent.
					ServiceContext sc = ri.get_request_service_context(Interceptor.IBM_TIVOLI_MGR_FOR_WEBSPHERE);

					// Empty data means a local call, and send_request opened no ThreadManager or
					// agent request for one.
					if (sc.context_data == null || 0 == sc.context_data.length){
						System.out.println("context data is null when receiving reply..., exit!");
						return;
					}
					//if fail to get thread local.
                    else if(token.get() == null){
						// A null thread token means send_request attached no token on this thread,
						// so there is nothing to end.
						System.out.println("thread variable token is null when receiving reply..., exit!");
						return;
					}
					// Compares the agent's current token with the one that was sent. A mismatch is
					// only printed, and the request is still ended below.
					if (!(getTokenInt(CommandAgent.getGpsToken()) == getTokenInt(sc.context_data))){
						System.out.println("Error:unexpected result happens during instrumenting RMI/IIOP");
						System.out.println("sent Token is:" + getTokenInt(CommandAgent.getGpsToken()) + 
										   "and received Token is:" + getTokenInt(sc.context_data));
					}else{
						System.out.println("get GPS sucessfully, token is:" + getTokenInt(sc.context_data));
					}
                    

                    System.err.println("......End GPS  Request......");
                                  	            
                    // Closes in the reverse order of send_request: the agent request first, then
                    // the ThreadManager client record.
                    CommandAgent.endGpsRequest();
                    afterIIOPClientRequest("ClientRequestInterceptor","receive_reply");
                        
                    if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN)) {
	                    TRC_LOGGER.exit(LogLevel.DEBUG_MIN,
	                                    (interceptorClass == null) ? (interceptorClass = classForName("com.welnomex.was.orbinterpretor.Interceptor")) : interceptorClass,
	                                    METHOD);
	                }

				}catch(Exception e){
					System.out.println("context data is null when receiving reply..., exit!!!!!!");
					e.printStackTrace(System.out);
				}

            }

			  /**
			   * Turns ClassNotFoundException into an unchecked NoClassDefFoundError, so the call
			   * can sit inline inside the trace expressions without a try block.
			   */
			  static Class classForName(String className) {
            	try {
	            	return Class.forName(className);
            	} catch (ClassNotFoundException e ) {
            		throw new NoClassDefFoundError(e.getMessage());
            	}
            }

    }

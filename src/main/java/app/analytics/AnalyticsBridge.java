/*
 * Wraps one V0_2 instance and forwards each public call to one of its methods, passing the
 * arguments through unchanged and returning its result as is. The bridge keeps no state of its own
 * besides that reference. Instances come from the constructor or from the static create factory.
 */
package app.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.internal.measurement.V0_2;

import java.util.List;
import java.util.Map;

/**
 * Proxy class for the measurement api.
 * 
 */
public class AnalyticsBridge {

	/**
	 * The only state; every method reads it, and nothing reassigns it after construction.
	 */
	private final V0_2 measurement;
	
	public AnalyticsBridge(V0_2 measurement){
		this.measurement = measurement;
	}
	
	/**
	 * Builds a bridge by calling V0_2.s with all five arguments and then p() on what that returns;
	 * nothing here checks the arguments.
	 */
	public static AnalyticsBridge create (Context context,final String id, final String origin, final String name, final Bundle params)
    {
	    return  V0_2.s(context, id, origin, name, params) .p();
    }
	
	
	
	/**
	 * beginSession, logEvent and endSession each forward directly to E, F and G, with no ordering
	 * enforced here.
	 */
	public void beginSession(String sessionId){
		measurement.E(sessionId);
	}
	
	public void logEvent(String origin, String key, final Bundle params){
		measurement.F(origin, key, params);
	}
	
	public void endSession(String sessionId){
		measurement.G(sessionId);
	}
	
	public long getTimestamp(){
		return measurement.n();
	}
	
	public String getAppId(){
		return measurement.u();
	}
	
	public String getOrigin(){
		return measurement.v();
	}
	
	public List getConditionalUserProperties(String origin, String prefix){
		return measurement.z(origin, prefix);
	}
	
	public String getAppInstanceId(){
		return measurement.w();
	}
	
	public String getCurrentScreenName(){
		return measurement.x();
	}
	
	public String getCurrentScreenClass(){
		return measurement.y();
	}
	
	public int getMaxUserProperties(String origin){
		return measurement.m(origin);
	}
	
	public Map getUserProperties (String origin, String prefix, final boolean includeInternal){
		return measurement.A(origin, prefix, includeInternal);
	}
	
	public void setConditionalUserProperty(String origin, String name, final Bundle params){
		measurement.H(origin, name, params);
	}
	/**
	 * Passes false as the second argument to o and drops its return value; retrieveEventParameters
	 * makes the same call with true and returns the Bundle.
	 */
	public void setDefaultEventParameters(final Bundle params){
		measurement.o(params, false);
	}
	
	public Bundle retrieveEventParameters(final Bundle params){
		return measurement.o(params, true);
	}
	
	public void registerEventListener(final Bundle params){
		measurement.b(params);
	}
	
	public void unregisterEventListener(final Bundle params){
		measurement.c(params);
	}
	
	public void setCurrentScreen(Activity activity, String screenName, String screenClass){
		measurement.d(activity, screenName, screenClass);
	}
	
	/**
	 * Always passes true as the fourth argument to e; callers cannot choose it.
	 */
	public void setUserProperty(final String origin, final String name, final Object value){
		measurement.e(origin, name, value, true);
	}
	

}

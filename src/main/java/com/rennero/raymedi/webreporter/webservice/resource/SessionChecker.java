/*
 * Holds a GET open until the client's requested session is no longer valid, then answers. The
 * request thread waits on a shared lock while a chain of one-shot timers checks the session every
 * 3 seconds and either schedules the next check or notifies the lock.
 */
package com.rennero.raymedi.webreporter.webservice.resource;

import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;

/**
 * Blocks until the requested session is no longer valid, polling every 3 seconds.
 */
@Path("/sessionChecker")
public class SessionChecker {

	private static final Logger logger = Logger.getLogger("SessionChecker.class");
	
	/**
	 * Both fields are per-instance state shared between the waiting request thread and the timer
	 * threads.
	 */
	private String result = "";
	private Object lock = new Object();
	
	@GET
	@Produces("application/json")
	public String sessionChecker(@Context HttpServletRequest request) throws Exception
	{
		result = "";
		checkSession(request);
		synchronized(lock)
		{
			// The request thread stays here until a timer task calls notify on the same lock.
			lock.wait();
		}
		return result;
	}
	
	private void checkSession(HttpServletRequest request)
	{
		try
		{
			Timer timer = new Timer();
			timer.schedule(new TimerTask() {

            	@Override
            	public void run() 
            	{
					timer.cancel(); // its one run is done: end the timer's thread
					try
					{
						if(!request.isRequestedSessionIdValid())
						{
							synchronized(lock)
							{
								lock.notify();
							}
						}
						else
						{
							// A still-valid session starts a fresh Timer for the next check 3
							// seconds later.
							checkSession(request);
						}
					}
					catch(IllegalStateException ise)
					{
						logger.log(Level.INFO, "IllegalStateException in sessionChecker: "+ise);
						// A session whose state can no longer be read ends the wait the same way
						// an invalid one does.
						synchronized(lock)
						{
							lock.notify();
						}
					}
            	}
			}, 3000);
		}
		catch (Exception ex)
		{
			logger.log(Level.SEVERE, "Exception in session checker: "+ex);
			result = "1";
		}
	}
}

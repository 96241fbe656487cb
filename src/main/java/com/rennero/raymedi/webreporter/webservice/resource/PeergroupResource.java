/*
 * Serves three GET endpoints under /peergroup, and each one throws UnauthorizedException when the
 * session has no LOGIN_ID. Fetching and updating details are delegated to PeergroupDao, and an
 * update failure becomes an error status instead of an exception. checkPortStatus parses the DAO's
 * JSON status. It then adds the local LAN address, the WAN address returned by a public IP echo
 * service, and whether the LAN address is DHCP-assigned, judged from OS command output. Any
 * failure along that path is logged and the partly filled model is returned.
 */
package com.rennero.raymedi.webreporter.webservice.resource;

import com.rennero.common.webservice.exception.UnauthorizedException;
import com.rennero.common.webservice.model.WebServiceStatus;
import com.rennero.raymedi.common.util.SystemUtil;
import com.rennero.raymedi.webreporter.util.HttpUtils;
import com.rennero.raymedi.webreporter.webservice.dao.PeergroupDao;
import com.rennero.raymedi.webreporter.webservice.model.PeergroupModel;
import com.rennero.raymedi.webreporter.webservice.model.PortStatusModel;

import java.io.File;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

import org.apache.commons.lang.SystemUtils;
import org.json.JSONObject;

@Path("/peergroup")
public class PeergroupResource {
	
	private static final Logger logger = Logger.getLogger("PeergroupResource");
	
	@GET
	@Path("getdetails")
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.APPLICATION_JSON)
	public PeergroupModel getDetails(@Context HttpServletRequest req)
	{
		String loginId = (String)req.getSession().getAttribute("LOGIN_ID");
		if(loginId == null)
		{
			throw new UnauthorizedException();
		}
		return PeergroupDao.getPeerGroupDetails();
	}
	
	@GET
	@Path("updatedetails")
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.APPLICATION_JSON)
	public WebServiceStatus updateDetails(@Context HttpServletRequest req)
	{
		String loginId = (String)req.getSession().getAttribute("LOGIN_ID");
		if(loginId == null)
		{
			throw new UnauthorizedException();
		}
		try 
		{
			PeergroupDao.updatePeerGroupProperties();
		} 
		catch (Exception e) 
		{
			return WebServiceStatus.error("Internal server error");
		}
		return WebServiceStatus.success("Update successfull");
	}
	
	@GET
	@Path("checkPortStatus")
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.APPLICATION_JSON)
	public PortStatusModel checkPortStatus(@Context HttpServletRequest req)
	{
		String loginId = (String)req.getSession().getAttribute("LOGIN_ID");
		if(loginId == null)
		{
			throw new UnauthorizedException();
		}
		PortStatusModel model = new PortStatusModel();
		try
		{
			String status = PeergroupDao.checkPortStatus();
			// A null or empty status returns an empty model, without doing the IP lookups.
			if(status == null || "".equals(status))
			{
				return model;
			}
			JSONObject jsonObj = new JSONObject(status);
			model.setStatus(jsonObj.getString("status"));
			model.setMessage(jsonObj.getString("message"));
			// A JSON null storeUrl becomes a fixed placeholder text. A missing status or message
			// key throws and ends in the catch.
			model.setStoreUrl(jsonObj.isNull("storeUrl")?"No store url found":jsonObj.getString("storeUrl"));
			String ipaddress = InetAddress.getLocalHost().getHostAddress();
			model.setLanIp(ipaddress);

			Map<String, String> HTTP_HEADERS  = new HashMap<String, String>();
			//add request header
			HTTP_HEADERS.put("User-Agent", "Mozilla/5.0");
			
			Map<String, Object> response  = HttpUtils.getResponse("https://api.ipify.org",new HashMap<String, Object>(), null, "GET");
			// A null "response" entry is turned into the text "null" by the string concatenation.
			model.setWanIp(response.get("response")+"");
			String command[] = new String[]{"ipconfig","/all"};
			String command2[] = new String[]{"cat","etc/network/interfaces"};
			// On Windows, DHCP is detected by matching the exact ipconfig /all line. On other
			// systems, any "dhcp" in the interfaces file counts, so "iface eth0 inet dhcp" gives
			// Dynamic.
			if(SystemUtils.IS_OS_WINDOWS)
			{
				// Only ip[0] of the command result is inspected.
				String ip[] = SystemUtil.executeCommand(command,null);
				logger.log(Level.INFO,ip[0]);
				if(ip[0].contains("DHCP Enabled. . . . . . . . . . . : Yes")) 
				{
					model.setLanIpConfig("Dynamic");
				}
				else
				{
					model.setLanIpConfig("Static");
				}
			}
			else
			{
				String ip[] = SystemUtil.executeCommand(command2,new File("/"));
				logger.log(Level.INFO,ip[0]);
				if(ip[0].contains("dhcp")) 
				{
					model.setLanIpConfig("Dynamic");
				}
				else
				{
					model.setLanIpConfig("Static");
				}
			}
			
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Exception while getting port status",e);
		}
		return model;
	}

}

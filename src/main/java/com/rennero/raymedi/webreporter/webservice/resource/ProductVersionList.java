/*
 * Answers GET /ProductVersionList with a model describing the installation. It covers the display
 * name, base and web reporter versions, build date, e-commerce service version, minimum client
 * version, enabled add-ons with their unsupported verticals, and whether auto-login is allowed.
 * Each field comes from its own helper, which reads a database table, a project property or a
 * classpath properties file. Most helpers catch and log their own failures and return a default,
 * so one bad source leaves only that field null, empty, zero or false. An exception that escapes
 * skips the remaining setters, but the model is still returned.
 */
package com.rennero.raymedi.webreporter.webservice.resource;

import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;
import com.rennero.raymedi.webreporter.servlet.InitWebReporterServlet;
import com.rennero.raymedi.webreporter.util.WebReporterUtil;
import com.rennero.raymedi.webreporter.webservice.model.AddOnVersions;
import com.rennero.raymedi.webreporter.webservice.model.ProductVersionListModel;
import com.rennero.raymedi.webreporter.webservice.model.VerticalList;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;

@Path("/ProductVersionList")
public class ProductVersionList 
{
	private static final Logger logger = Logger.getLogger("ProductVersionList.class");

	@GET
	@Produces("application/json")
	public ProductVersionListModel getVersionList(@Context HttpServletRequest request)
	{
		ProductVersionListModel listModel = new ProductVersionListModel();

		try 
		{
			String displayName = ConnectionUtil.getDBConfigProperty("DISPLAYNAME");
			logger.info(" displayName ::::: "+displayName);
				
			// A blank or missing DISPLAYNAME falls back to the base product name held by
			// InitWebReporterServlet.
			if(displayName == null || displayName.trim().length()<=0)
				displayName = InitWebReporterServlet.base_product;
			
			String header = request.getHeader("Requested-With");
			// Only the name "DE", in any case, gets the WebReporterUtil.de5or6 suffix appended.
			listModel.setbaseProductName(("DE".equalsIgnoreCase(displayName)?displayName+WebReporterUtil.de5or6 :displayName));
			listModel.setbaseProductVersion(WebReporterUtil.getCurrentBaseProductVersion());
			listModel.setwebReporterVersion(getWebReporterVersion());
			listModel.setWebReporterBuildDate(getWebReporterBuildDate());
			listModel.setEcommerceServiceVersion(getEcommerceServiceVersion());
			// The Requested-With header selects the property key. For example, "android" reads
			// skew.min.version.android, and no header reads skew.min.version.null.
			listModel.setMinAppVersion(getSkewMinVersion(header));
			listModel.setAddOnVersions(getAddOnVersions());
			listModel.setAutoLoginAllowed(getIsAutoLoginProperty());

		} 
		catch (Exception e)
		{
			logger.log(Level.INFO, "Exception while resetting license information", e);
		}
		return listModel;
	}
	/**
	 * Lists each add-on with status YES, joined to its support detail row. One connection serves
	 * both the outer query and the per-add-on vertical lookups, so it is closed only after the
	 * loop ends. Null columns become a single space.
	 */
	private List<AddOnVersions> getAddOnVersions() 
	{
		List<AddOnVersions> list = new ArrayList<AddOnVersions>();
		ResultSet rs = null;
		Connection conn = null;
	    try
	    {
	    	conn = ConnectionUtil.getConnection();
	    	String query = "SELECT ADDON_PROD_CODE skuCode,ADDON_PRODUCT_NAME product,MASD_PRODUCT_VERSION version "
	    			+ "from med_addon_lic_mast inner join med_addon_support_dtl on addon_prod_code = masd_prod_code "
	    			+ "where addon_status = 'YES'";
			rs = DatabaseUtil.getResultSet(conn,query , -1);
			while(rs.next())
			{
				AddOnVersions bean = new AddOnVersions();
				bean.setSkuCode(rs.getString("skuCode")!=null?rs.getString("skuCode"):" ");
				bean.setProduct(rs.getString("product")!=null?rs.getString("product"):" ");
				bean.setVersion(rs.getString("version")!=null?rs.getString("version"):" ");
				// Passes the raw skuCode column value, not the space-substituted one.
				bean.setNotSupportedVerticals(getNotSupportedVerticals(conn,rs.getString("skuCode")));
				list.add(bean);
			}
		} 
	    catch (Exception e) 
		{
			logger.log(Level.SEVERE, "Exception while getting addon versions detail ", e);
		}
		finally
		{
			try
			{
				if(rs!=null)
				{
					rs.close();
				}
				
			}
			catch(Exception e)
			{
				logger.log(Level.SEVERE," Exception while closing the resultset :::");
			}
			try
			{
				if(conn!=null)
				{
					conn.close();
				}
			}
			catch(Exception e)
			{
				logger.log(Level.SEVERE," Exception while closing the connection :::");
			}
		}
		return list;
	}
	/**
	 * Reads the not-supported vertical codes from the first detail row for the SKU and uses them
	 * as an IN list. It returns the matching active rows from MED_TYPE_MASTER. The caller's
	 * connection is left open, and only result sets are closed here.
	 */
	private static List<VerticalList> getNotSupportedVerticals(Connection conn, String skuCode) 
	{
		List<VerticalList> list = new ArrayList<VerticalList>();
		ResultSet rs = null;
		String verCode = "0";
		try
		{  
			String query = "SELECT MASD_NOTSUP_VERTICAL vertical from MED_ADDON_SUPPORT_DTL where MASD_PROD_CODE = "+skuCode;
			rs = DatabaseUtil.getResultSet(conn,query, -1);
			if(rs.next())
			{
				verCode  = rs.getString("vertical");
			}
			// The first result set is closed before rs is reused for the second query.
			rs.close();
			rs = null;
			logger.info("Vertical in getvertical List:::"+verCode);
			// With no row or a blank value, "0" keeps the IN clause well formed as IN (0).
			if(verCode == null || verCode.trim().length() == 0)
				verCode = "0";
			
			rs = DatabaseUtil.getResultSet(conn, "SELECT MTM_TYPE_CODE code, MTM_TYPE_NAME name FROM MED_TYPE_MASTER WHERE MTM_TYPE_ACTIVE  = 'Y' AND MTM_TYPE_CODE IN ("+verCode+")", -1);
			
			while(rs.next())
			{
				VerticalList bean = new VerticalList();
				bean.setCode(rs.getString("code")!=null?rs.getString("code"):" ");
				bean.setName(rs.getString("name")!=null?rs.getString("name"):" ");
				list.add(bean);
			}
			
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Exception  ::: "+e);
		}
		finally
		{
			try
			{
				if(rs!=null)
				{
					rs.close();
				}
			}
			catch(Exception e)
			{
				logger.log(Level.SEVERE,"Exception  ::: "+e);
			}
				
		}
		return list;
	}
	
	/**
	 * Loads ApplicationResources.properties from the classpath and returns
	 * skew.min.version.<header>. The result is null when the key is missing. A missing file gives
	 * a null stream, so load throws, the exception is logged and null is returned.
	 */
	private String getSkewMinVersion(String header)
	{
		Properties prop = new Properties();
		InputStream in = null;
		String minVersion = null;
		try
		{
			in = this.getClass().getResourceAsStream("/com/rennero/raymedi/webreporter/resources/ApplicationResources.properties");
			prop.load(in);
			minVersion = prop.getProperty("skew.min.version."+header);
			in.close();
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"exception", e);
		}
		finally{
			if(in!= null)
			{
				try 
				{
					in.close();
				} 
				catch (Exception e) 
				{
					logger.log(Level.SEVERE,"exception", e);
				}
			}
			prop.clear();
		}
		return minVersion;
	}

	/**
	 * Returns the ECOMMERCE_SERVICE_VERSION project property, or "" if the lookup throws.
	 */
	private static String getEcommerceServiceVersion()
	{
		String version = "";
		try
		{
			version = DatabaseUtil.getProjectProperty("ECOMMERCE_SERVICE_VERSION");
			logger.log(Level.INFO,"version "+version);
		} 
		catch (Exception e) 
		{
			logger.log(Level.SEVERE,"exception", e);
		}
		return version;
	}
	
	/**
	 * Parses build.version as a float, so "7.2" gives 7.2f. A missing or non-numeric value makes
	 * parseFloat throw, and the method returns 0.
	 */
	private float getWebReporterVersion()
	{
		Properties prop = new Properties();
		InputStream in = null;
		float version = 0;
		try
		{
			in = this.getClass().getResourceAsStream("/com/rennero/raymedi/webreporter/resources/ApplicationResources.properties");
			prop.load(in);
			logger.log(Level.INFO,"version "+prop.getProperty("build.version"));
			version = Float.parseFloat(prop.getProperty("build.version"));
			in.close();
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"exception", e);
		}
		finally{
			if(in!= null)
			{
				try 
				{
					in.close();
				} 
				catch (Exception e) 
				{
					logger.log(Level.SEVERE,"exception", e);
				}
			}
			prop.clear();
		}
		return version;
	}

	/**
	 * Reads build.datetime from build.properties. The result is null when the file or key is
	 * missing.
	 */
	private String getWebReporterBuildDate()
	{
		Properties prop = new Properties();
		InputStream in = null;
		String builddate = null;
		try
		{
			in = this.getClass().getResourceAsStream("/com/rennero/raymedi/webreporter/build.properties");
			prop.load(in);
			logger.log(Level.INFO,"builddate: "+prop.getProperty("build.datetime"));
			builddate = prop.getProperty("build.datetime");
			in.close();
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"exception", e);
		}
		finally{
			if(in!= null)
			{
				try 
				{
					in.close();
				} 
				catch (Exception e) 
				{
					logger.log(Level.SEVERE,"exception", e);
				}
			}
			prop.clear();
		}
		return builddate;
	}
	
	/**
	 * Returns true only when the base product is neither RPOS7 nor RPOS6 and option chkAutoLoginEA
	 * equals "1" in any case. Every other outcome, including errors, gives false.
	 * try-with-resources closes the connection, and the finally block then closes the result set.
	 */
	public boolean getIsAutoLoginProperty() {
		ResultSet rs = null;
		String sql = "Select OPTVALUE from Options where OPTNAME='chkAutoLoginEA'";
		try {
			try (Connection conn = ConnectionUtil.getConnection()) {
				if("RPOS7".equalsIgnoreCase(InitWebReporterServlet.base_product) 
						|| "RPOS6".equalsIgnoreCase(InitWebReporterServlet.base_product))
				{
					return false;
				}
				else
				{
					rs = DatabaseUtil.getResultSet(conn,sql);
					// A null OPTVALUE throws on equalsIgnoreCase, so the catch returns false.
					if (rs.next())
						return rs.getString("OPTVALUE").equalsIgnoreCase("1");
					else
						return false;
				}
			}
		} catch (Exception ex) {
			logger.log(Level.INFO, "Exception while getting getisAutoLoginProperty ", ex);
			return false;
		} finally {
			try {
				if (rs != null)
					rs.close();
			} catch (Exception e) {
				logger.log(Level.INFO, " Exception while closing db entity :: "+e);
			}
		}
	}

}

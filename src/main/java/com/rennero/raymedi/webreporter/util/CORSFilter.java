package com.rennero.raymedi.webreporter.util;

import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

public class CORSFilter implements Filter {

   private static final Logger logger = Logger.getLogger("CORSFilter.class");

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {

    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
           
        HttpServletResponse res = (HttpServletResponse) response;
        String eco="";
        if("DE".equalsIgnoreCase(ConnectionUtil.baseProduct)){
            eco="Raymedi..";
        }
        try{
        String customerid=DatabaseUtil.getString("Select msm_customerid from "+eco+"med_shop_mast");   

        String cors_filter_access_origin = DatabaseUtil.getProjectProperty("ACCESS_ALLOW_ORIGINS");
        String cors_filter_server_protocol = DatabaseUtil.getProjectProperty("CORS_FILTER_SERVER_PROTOCOL");

        res.addHeader("Access-Control-Allow-Origin", cors_filter_server_protocol+"://"+customerid+"."+cors_filter_access_origin);
        res.addHeader("Access-Control-Allow-Headers",
                "origin, content-type, accept, authorization,request-type,requested-with,reference-key");
        res.addHeader("Access-Control-Allow-Credentials", "true");
        res.addHeader("Access-Control-Allow-Methods", "GET, POST, PUT, DELETE, OPTIONS, HEAD");
        }catch(Exception e){
           logger.log(Level.SEVERE,"Exception while setting CORS header : "+e);
        }
        // Outside the try, so an error while building the headers never stops the request.
        chain.doFilter(request, res);
    }
    
    @Override
    public void destroy() {

    }
}

/*
 * Guards requests by the X-Service-Auth-Token header. A missing or empty header gets 403, an
 * unknown token 401, and an expired token 401 after it is deleted. Any exception during the checks
 * gets 403. Only a token that passes both checks lets the request continue down the chain.
 */
package com.rennero.raymedi.webreporter.auth.util;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class LLTAuthFilter implements Filter {

    private static final Logger logger = Logger.getLogger("LLTAuthFilter.class");;

    public void init(FilterConfig config) throws ServletException {

    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain) throws IOException, ServletException {

         HttpServletResponse res = (HttpServletResponse) response;
         HttpServletRequest req = (HttpServletRequest) request;
         try{
             String authToken = req.getHeader("X-Service-Auth-Token");
             if(authToken != null && !authToken.isEmpty()){
                 // Existence is checked before expiry because getLLTExpiryDate returns today's
                 // date for an unknown token, which isExpired would accept.
                 boolean isAuthTokenExist = AuthServiceUtil.isAuthTokenExist(authToken);
                 if(!isAuthTokenExist){
                     res.sendError(HttpServletResponse.SC_UNAUTHORIZED,"Auth token is not valid");
                     return;
                 }
                 boolean isLLTExpired = AuthServiceUtil.isLLTExpired(authToken);
                 if(isLLTExpired){
                     res.sendError(HttpServletResponse.SC_UNAUTHORIZED,"Auth token is expired");
                     return;
                 }
             }else{
                 res.sendError(HttpServletResponse.SC_FORBIDDEN,"Auth token is empty");
                 return;
             }
         }catch (Exception e){
             logger.log(Level.INFO,"Exception while checking the LLT auth token",e);
             // Any exception, from the database or from date parsing, ends the request here
             // without calling the rest of the chain.
             res.sendError(HttpServletResponse.SC_FORBIDDEN,"Exception");
             return;
         }
         filterChain.doFilter(request, res);
    }

    public void destroy() {

    }
}

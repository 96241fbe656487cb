/*
 * Servlet filter that adds caching headers to each HTTP request passing through it. init reads the
 * expire-time parameter once, and doFilter stamps Cache-Control and Expires on the response before
 * handing on to the chain.
 */
package com.rennero.raymedi.webreporter.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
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

/**
 * Expires filter sets cache expiration for Http response
 */
public class ExpiresFilter implements Filter {

    private static final Logger logger = Logger.getLogger("ExpiresFilter.class");
    /**
     * Defaults to one day in minutes (1440) when no valid expire-time is given.
     */
    private int expireMinutes = 24 * 60;

    @Override
    public void init(FilterConfig config) throws ServletException {
        String expire = config.getInitParameter("expire-time");
        try {
            if (expire != null) {
                // The parameter counts days: "2" gives 24 * 60 * 2 = 2880 minutes. A non-integer
                // value is logged and leaves the one-day default in place.
                expireMinutes = 24 * 60 * Integer.parseInt(expire);
            }
        } catch (NumberFormatException e) {
            logger.log(Level.SEVERE, " Invalid expire value, Expire time should be integer");
        }
    }

    @Override
    public void destroy() {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws ServletException {

        try {
            if (request instanceof HttpServletRequest) {
                HttpServletResponse httpServletResponse;
                httpServletResponse = (HttpServletResponse) response;

                Calendar c = Calendar.getInstance();
                c.add(Calendar.MINUTE, expireMinutes);
                // Built on each request because SimpleDateFormat is not thread-safe and one filter
                // instance serves all requests; it formats in the server's default time zone and
                // locale.
                SimpleDateFormat dateFormater = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss zzz");
                String expiresTime = dateFormater.format(c.getTime());
                String cacheControl = "PUBLIC, max-age=" + expireMinutes + ", must-revalidate";
                httpServletResponse.setHeader("Cache-Control", cacheControl);
                httpServletResponse.setHeader("Expires", expiresTime);
            }

            // Non-HTTP requests skip the headers but still pass down the chain; any failure here
            // or downstream is logged and rethrown as a ServletException.
            chain.doFilter(request, response);
        } catch (Exception ex) {
            logger.log(Level.INFO, "error in Expires filter", ex);
            throw new ServletException(ex);
        }
    }
}

/*
 * Standalone check that exits with 0 when a TCP connection to google.com on port 80 opens within
 * 6000 milliseconds, and with 1 on any failure, including a failed name lookup.
 */
package com.rennero.raymedi.webreporter.util.postReqCheck;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NetworkConnectivityCheck {

    private static final Logger logger = Logger.getLogger("NetworkConnectivityCheck.class");

    public static String base_product = null;

    public static void main(String[] args) {

        Socket socket = new Socket();
        try {
            InetSocketAddress socketAddress = new InetSocketAddress("google.com", 80);
            socket.connect(socketAddress, 6000);
            logger.log(Level.INFO,"isNetworkAvailable::::::"+socketAddress);
        }catch(Exception exception) {
            logger.log(Level.INFO,    "Exception while processing my ", exception );
            // Exits at once. The socket is closed in the finally block only on the success path.
            System.exit(1);
        }finally{
            try{
                socket.close();
            }catch(Exception ignored) {}
        }
        System.exit(0);

    }
}

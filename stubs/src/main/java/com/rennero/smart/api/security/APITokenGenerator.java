/* STAND-IN: for the vendor Smart API framework's APITokenGenerator: makes a new API key for a user
 * (PostUser stores it in rsm_employee_dtl.API_KEY). The key is the SHA-256 of the user name and
 * 32 random bytes, in hex. */
package com.rennero.smart.api.security;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

public class APITokenGenerator {

    private static final SecureRandom random = new SecureRandom();

    private APITokenGenerator() {
    }

    public static String generateToken(String userName) throws Exception {
        byte[] salt = new byte[32];
        random.nextBytes(salt);
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(userName.getBytes(StandardCharsets.UTF_8));
        digest.update(salt);
        return String.format("%064x", new BigInteger(1, digest.digest()));
    }
}

/*
 * Helpers for the LLT flow: they decrypt the client's credential payload, generate new tokens, and
 * check token or license expiry dates against today. isLLTExpired and isAuthTokenExist read
 * through AuthDao, and isLLTExpired also deletes an expired token, so the expiry check changes
 * stored data. Dates move between these helpers and AuthDao as yyyy-MM-dd strings.
 */
package com.rennero.raymedi.webreporter.auth.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.rennero.raymedi.common.util.BlowFishUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;
import com.rennero.raymedi.webreporter.auth.dao.AuthDao;
import com.rennero.raymedi.webreporter.auth.model.AuthRequest;
import com.rennero.raymedi.webreporter.auth.model.LLTRequest;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.sql.SQLException;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang.RandomStringUtils;
import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class AuthServiceUtil {

    private static final Logger logger = Logger.getLogger("AuthDao.class");;

    public static AuthRequest decryptCredentials(LLTRequest lltRequest) throws Exception {
        AuthRequest authRequest = new AuthRequest();
        try {
        String cust_id = DatabaseUtil.getString("Select msm_customerid from med_shop_mast");
        // The decryption key is the customer id read from med_shop_mast followed by a fixed
        // suffix, so a payload only decrypts with the key of the installation it was built for.
        String secretKey = String.format("%s%s", cust_id,"476f46727567616c");
        // The payload is Base64-decoded, Blowfish-decrypted without padding, and the resulting
        // JSON is mapped onto AuthRequest.
        byte[] encryptedbile = Base64.getDecoder().decode(lltRequest.getPayload());
        String message = BlowFishUtil.blowfishDecryptionWithNoPadding(encryptedbile , secretKey);
        ObjectMapper mapper = new ObjectMapper();
        authRequest = mapper.readValue(message, AuthRequest.class);
        }catch(Exception e){
            logger.log(Level.INFO,"Exception while Decrypting credentials",e);
        }
        return authRequest;
    }


    public static String generateAuthToken(String productCode,String userId) throws NoSuchAlgorithmException {
        // The token input is the product code, the user id and 10 random letters or digits drawn
        // from SecureRandom.
        String token = productCode.concat(userId).concat(RandomStringUtils.random(10,0,0,true,true,null,new SecureRandom()));
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // SHA-256 gives 32 bytes, and Base64 turns them into a 44-character string ending in one
        // '='.
        byte[] hash = digest.digest(token.getBytes(StandardCharsets.UTF_8));
        byte[] base64Hash = Base64.getEncoder().encode(hash);
        return new String(base64Hash);
    }


    public static boolean isLLTExpired(String authToken) throws Exception{
        // An unknown token comes back with today's date, so it is reported as not expired and
        // nothing is deleted.
        String lltExpiryDate = AuthDao.getLLTExpiryDate(authToken);
        if (isExpired(lltExpiryDate)) {
            AuthDao.deleteAuthToken(authToken);
            return true;
        } else
            return false;
    }


    public static boolean isExpired(String expiryDateString) throws Exception{
        DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd");
        DateTime expiryDate = formatter.parseDateTime(expiryDateString);
        DateTime currentDate = new DateTime();
        // The expiry string parses to midnight of that day, and daysBetween truncates partial
        // days. An expiry of today or tomorrow gives 0 and counts as valid; an expiry of yesterday
        // gives -1 and counts as expired.
        long remainingDays = Days.daysBetween(currentDate, expiryDate).getDays();
        if (remainingDays >= 0)
            return false;
        return true;
    }


    public static boolean isAuthTokenExist(String authToken) throws SQLException{
        boolean checkauthTokenExist = AuthDao.checkauthTokenExist(authToken);
        return checkauthTokenExist;
    }
}

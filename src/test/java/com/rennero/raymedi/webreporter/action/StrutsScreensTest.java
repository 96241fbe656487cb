package com.rennero.raymedi.webreporter.action;

import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.rennero.testsupport.TestApp;
import com.rennero.testsupport.TestApp.Response;

public class StrutsScreensTest {

    @BeforeClass
    public static void up() throws Exception {
        TestApp.configure();
        TestApp.sql("insert into med_shop_mast (MSM_CUSTOMERID) values ('C1')");
        TestApp.start();
    }

    @AfterClass
    public static void down() throws Exception {
        TestApp.stop();
    }

    @Test
    public void explore() throws Exception {
        Response r = TestApp.http("GET", "/index.do", null, TestApp.signIn("admin"));
        System.out.println("INDEX " + r);
        System.out.println("HOME " + TestApp.http("GET", "/home.do", null));
        System.out.println("RS " + TestApp.http("POST", "/reportsetting.do", "submitButton=Save&noofrows=50&dateFilterFrom=Custom&fromdateval=15/03/2024"));
        System.out.println("SCH " + TestApp.http("GET", "/schEMailConf.do", null));
        System.out.println("EM " + TestApp.http("POST", "/emailReport.do", "submitButton=Send&toEmailId=bad"));
        System.out.println("WO " + TestApp.http("GET", "/webOrderUpload.do?submitButton=showUpload", null));
        System.out.println("HOME2 " + TestApp.http("GET", "/home.do", null, TestApp.signIn("rep1")));
    }
}

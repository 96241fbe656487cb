/*
 * Builds the Tomcat configuration for the Web Reporter from templates and from settings in
 * db_config.ini in the given base directory. dbconfigProcess first fills the server.xml template
 * with the database name, instance, port, user and password, unless localMode is set. It then
 * always writes the WebReporter context file and the ROOT index page with the web app name, hands
 * quartz.properties to DatabaseConfigGen and asks it for the batch file. Templates are looked for
 * under ../package/tomcat before ../../tomcat, while outputs go under ../../tomcat.
 */
package com.rennero.raymedi.webreporter.util;

import com.rennero.raymedi.common.util.DatabaseConfigGen;

import java.io.File;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Used to generate server config for Web Reporter
 *
 */
public class DbconfigGenerator {

    private static final Logger logger = Logger.getLogger("DbconfigGenerator.class");

    /**
     * When true, the server.xml generation is skipped.
     */
    private boolean localMode = false;

    /**
     * All paths are built by appending to catalina_home, so it must be the directory holding
     * db_config.ini and quartz.properties; failures from DatabaseConfigGen propagate to the
     * caller.
     */
    public void dbconfigProcess(String catalina_home) throws Exception {
        String prdtype = "raymedi";

        String strWebAppName = "##app.webappname##", strApp = "WebReporter";
        DatabaseConfigGen dbGen = new DatabaseConfigGen();
        dbGen.loadConfigFile(catalina_home + File.separator + "db_config.ini");
        // ds_enabled picks which keys hold the credentials: secured_password and secured_user_name
        // when the ini value is true in any case, Password and User_Name otherwise.
        boolean ds_enabled = "true".equalsIgnoreCase(dbGen.getProperty("ds_enabled"));

        String[] strLogParam = new String[]{};
        /**
         * Load server.xml configuration template
         */
        File serverTemplateFile = new File(catalina_home + File.separator + "../package/tomcat/conf/server.xml.template");
        if (!localMode) {
            if (!serverTemplateFile.exists()) {
                // Falls back to the second layout only when the packaged template is missing; the
                // generated server.xml goes to ../../tomcat either way.
                serverTemplateFile = new File(catalina_home + File.separator + "../../tomcat/conf/server.xml.template");
            }
            String password = dbGen.getProperty(ds_enabled ? "secured_password" : "Password");
            // The literal Fiduciary, a missing key and an empty value all end as an empty
            // password.
            if ("Fiduciary".equals(password) || password == null || "".equals(password)) {
                password = "";
            }

            String userName = dbGen.getProperty(ds_enabled ? "secured_user_name" : "User_Name");
            // Only an empty user name becomes sa; a missing key leaves it null.
            if ("".equals(userName)) {
                userName = "sa";
            }

            String baseProduct = dbGen.getProperty("BaseProduct");

            String portNo = dbGen.getProperty("PortNo");
            String instanceName = dbGen.getProperty("InstanceName");
            String replicationServer = dbGen.getProperty("Is_weborder");
            String is_webOrder = "false";
            // Is_weborder of 1 gives true; any other value, including a missing key, gives false.
            if ("1".equals(replicationServer)) {
                is_webOrder = "true";
            }
            String raymediDBName = dbGen.getProperty("Database_Name");

            // For the DE base product the database name is forced to prdtype, whatever
            // db_config.ini holds.
            if ("DE".equalsIgnoreCase(baseProduct)) {
                if (!prdtype.equalsIgnoreCase(raymediDBName)) {
                    raymediDBName = prdtype;
                }
            }

            // For example BaseProduct DE, InstanceName SQL1, Is_weborder 1 and PortNo 1433 give
            // DE,raymedi,SQL1,true,1433.
            String raymediProperties = baseProduct + "," + raymediDBName + "," + instanceName + "," + is_webOrder + "," + portNo;
            Vector dbConfProp = new Vector();
            dbGen.addVecProperty(dbConfProp, "##databaseConfigValue##", raymediProperties);
            dbGen.addVecProperty(dbConfProp, "##databasePasswordValue##", password);
            dbGen.addVecProperty(dbConfProp, "##databaseUsernameValue##", userName);
            /**
             * Update server.xml configuration
             */
            dbGen.dbConfigConversion(serverTemplateFile.getPath(), catalina_home + File.separator + "../../tomcat/conf/server.xml", dbConfProp, strLogParam);
        }

        File templateFile = new File(catalina_home + File.separator + "../package/tomcat/webapps/ROOT/index.html.template");
        File configFile = new File(catalina_home + File.separator + "../package/tomcat/conf/Catalina/localhost/WebReporter.xml.template");
        // The context and index templates switch to the ../../tomcat layout together, keyed only
        // on whether the context template exists.
        if (!configFile.exists()) {
            configFile = new File(catalina_home + File.separator + "../../tomcat/conf/Catalina/localhost/WebReporter.xml.template");
            templateFile = new File(catalina_home + File.separator + "../../tomcat/webapps/ROOT/index.html.template");
        }
        // Existing WebReporter.xml and WebOrder.xml context files are removed before the new
        // WebReporter.xml is written.
        File webReporter = new File(catalina_home + File.separator + "../../tomcat/conf/Catalina/localhost/WebReporter.xml");
        if (webReporter.exists()) {
            webReporter.delete();
        }
        File webOrder = new File(catalina_home + File.separator + "../../tomcat/conf/Catalina/localhost/WebOrder.xml");
        if (webOrder.exists()) {
            webOrder.delete();
        }
        /**
         * Application web application context file update
         */
        Vector triggerVector = new Vector();
        dbGen.addVecProperty(triggerVector, strWebAppName, strApp);

        // The output name comes from strApp, so this writes WebReporter.xml with the
        // ##app.webappname## token paired with WebReporter.
        dbGen.dbConfigConversion(configFile.getPath(), catalina_home + File.separator + "../../tomcat/conf/Catalina/localhost/" + strApp + ".xml", triggerVector, strLogParam);

        Vector indexVector = new Vector();
        dbGen.addVecProperty(indexVector, strWebAppName, strApp);
        dbGen.dbConfigConversion(templateFile.getPath(), catalina_home + File.separator + "../../tomcat/webapps/ROOT/index.html", indexVector, strLogParam);

        dbGen.dbConfigQuartzProperties(catalina_home + File.separator + "quartz.properties", catalina_home + File.separator + "../../WebReporter/web/WEB-INF/classes/quartz.properties");

        dbGen.generateDBConfigBatchFile(catalina_home);
    }

    /**
     * With no arguments the current directory is used; the first argument is always the base
     * directory, so local is recognised only from the second argument on, and any other later
     * argument just logs the usage text.
     */
    public static void main(String[] args) {
        String currentDir = ".";
        String dir = currentDir;

        String usage = "java DbConfigGenerator [<basedir>] [local]";

        if (args.length == 0) {
            dir = currentDir;
        } else {
            dir = args[0];
        }
        DbconfigGenerator df = new DbconfigGenerator();
        for (int i = 1; i < args.length; i++) {
            if ("local".equals(args[i])) {
                df.localMode = true;
            } else {
                logger.log(Level.INFO, "java DbConfigGenerator [<basedir>] [local] is===:" + usage);
            }

        }
        try {
            // Exit status is 1 after any exception and 0 otherwise.
            df.dbconfigProcess(dir);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while processing my", e);
            System.exit(1);
        }
        System.exit(0);
    }
}

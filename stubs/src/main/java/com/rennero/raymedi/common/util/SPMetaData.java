/*
 * STAND-IN: the schema tools' SPMetaData (vendor tool that cannot be had): loads the stored
 * procedure metadata file that CreateSchemaGenerator writes, <sp-metadata><procedure name="..">
 * <param name=".." .../>...</procedure>...</sp-metadata>, into the procedures' parameter lists.
 */
package com.rennero.raymedi.common.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SPMetaData {

    private static final Logger logger = Logger.getLogger("SPMetaData.class");
    private static final HashMap<String, List<String>> procedures = new HashMap<String, List<String>>();

    public static synchronized void loadMetaDataXml(String fileName) throws Exception {
        File file = new File(fileName);
        if (!file.isFile()) {
            throw new FileNotFoundException("Stored procedure metadata not found : " + file.getAbsolutePath());
        }
        NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getElementsByTagName("procedure");
        procedures.clear();
        for (int i = 0; i < list.getLength(); i++) {
            Element proc = (Element) list.item(i);
            List<String> params = new ArrayList<String>();
            NodeList paramList = proc.getElementsByTagName("param");
            for (int j = 0; j < paramList.getLength(); j++) {
                params.add(((Element) paramList.item(j)).getAttribute("name"));
            }
            procedures.put(proc.getAttribute("name").toLowerCase(), params);
        }
        logger.log(Level.INFO, "Stored procedure metadata loaded : " + procedures.size() + " procedure(s) from " + file);
    }
}

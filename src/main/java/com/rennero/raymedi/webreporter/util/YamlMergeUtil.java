package com.rennero.raymedi.webreporter.util;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.FileUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.yaml.snakeyaml.Yaml;

/**
 * This program merges the routes.yml files of the layers listed
 * in ./web/WEB-INF/layers_routes.xml, followed by
 * ./api/v1/routes_template.yml, into ./api/v1/routes.yml.
 * The files of each layer's resources dir are copied into
 * ./api/v1/resources.
 */
public class YamlMergeUtil {
	private static final Logger logger = Logger.getLogger("YamlMergeUtil.class");
	// yaml parser used to read and dump the route files
	private Yaml yaml = new Yaml();

	private File resourcesDir;

	public static void main(String args[]){
		YamlMergeUtil u;
		try {
			u = new YamlMergeUtil();
			u.doProcess();
		} catch (ParserConfigurationException e) {
			logger.log(Level.INFO, "Parse configuration Exception", e);
		} catch (SAXException e) {
			logger.log(Level.INFO, "SAX xml Exception", e);
		} catch (IOException e) {
			logger.log(Level.INFO, "IOException", e);
		}
	}
	
	/**
	 * Merges the routes of all layers into ./api/v1/routes.yml.
	 * @throws SAXException if any SAX error occurs
	 * @throws ParserConfigurationException if the configured parser has any error
	 * @throws IOException if the file system or other IO error occurs
	 */
    public void doProcess() throws ParserConfigurationException, SAXException, IOException {
        //first identify the layers_order
		resourcesDir = new File("./api/v1/resources");
		String layers_order = "./web/WEB-INF/layers_routes.xml";
 
		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		// do not resolve external entities or DTDs
		docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		docFactory.setExpandEntityReferences(false);
		DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
 
		Document doc = docBuilder.parse(layers_order);
		
		NodeList layers = doc.getElementsByTagName("layer");
		BufferedWriter writer = null;
		try {
			writer = new BufferedWriter(new FileWriter("./api/v1/routes.yml"));
			writer.write("--- # Route list");
			//iterate over each layer
			for ( int i=0; i < layers.getLength(); i++ ) {
				Element layer =  (Element) layers.item(i);
				String lyrDirName = layer.getAttribute("id");
				String lyrRoutesFilePath = "." + File.separator + lyrDirName
							+ File.separator + "/api/v1/";
				File lyrDir = new File(lyrRoutesFilePath);

				if ( !lyrDir.exists() ) {
					throw new FileNotFoundException("Layer with id " + lyrDirName
							+ " does not have any such directory [" + lyrDir.getCanonicalPath() + "]");
				} else {

					logger.log(Level.INFO, "Merging the routes.yml from module ::: " + lyrDir.getCanonicalPath());
					InputStream fis = null;
					try {
						String lyrRoutesFile = lyrDir.getCanonicalPath() + File.separator + "routes.yml";
						File lyrResrcsDir = new File(lyrDir.getCanonicalPath() + File.separator + "resources");
						fis = new BufferedInputStream(new FileInputStream(lyrRoutesFile));
						Object obj = yaml.load(fis);
						writer.newLine();
						writer.write("# processing file " + lyrRoutesFile + " starts");
						writer.newLine();
						yaml.dump(obj, writer);
						writer.write("# processing file "+ lyrRoutesFile + " ends");
						writer.newLine();

						if (lyrResrcsDir.isDirectory()) {
							copyResources(lyrResrcsDir);
						}
					} finally {
						if (fis != null) {
							fis.close();
						}
					}
				}
			}
			//last include ./api/v1/routes_template.yml
			logger.log(Level.INFO, "Merging the routes.yml from ::: ./api/v1/routes_template.yml");
			InputStream fis = null;
			try {
				fis = new BufferedInputStream(new FileInputStream("./api/v1/routes_template.yml"));
				Object obj = yaml.load(fis);
				writer.newLine();
				writer.write("# processing file ./api/v1/routes_template.yml starts");
				writer.newLine();
				yaml.dump(obj, writer);
				writer.write("# processing file ./api/v1/routes_template.yml ends");
				writer.newLine();
			} finally {
				if (fis != null) {
					fis.close();
				}
			}
		} finally {
			if (writer != null) {
				writer.close();
			}
		}		
	}
    
	/**
	 * Copies the Files from resources dir of current layer
	 * to the resources dir of the main module. There is chance
	 * to overwrite the existing file.
	 *
	 * @param  resources the resources directory of current layer
	 * @throws IOException thrown when file copy fails
	 */
	private void copyResources(final File resources) throws IOException, IllegalStateException {
		logger.log(Level.INFO, "Copying the resources from layer ::: "
				+ resources.getCanonicalPath());
		for(File f: resources.listFiles()) {
			if (!f.isDirectory()) {
				FileUtils.copyFileToDirectory(f, resourcesDir);
			}
		}
		
	}
}

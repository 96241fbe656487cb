package com.rennero.raymedi.webreporter.util.postpatchsatustosam;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class AttachementFile{
	
	public static File getFile() throws IOException{

		//create list of files to be zipped
		List<String> srcFiles = new ArrayList<String>();
		if(new File("..\\..\\wr_installation_status.ini").exists()){		
			srcFiles.add("..\\..\\wr_installation_status.ini");
		}
		if(new File("PATCHES\\log\\patchlog.txt").exists()){		
			srcFiles.add("PATCHES\\log\\patchlog.txt");
		}
		if(new File("..\\..\\log\\WebReporterSetupLog.txt").exists()){		
			srcFiles.add("..\\..\\log\\WebReporterSetupLog.txt");
		}
		if(new File("..\\..\\WR_install_status.txt").exists()){		
			srcFiles.add("..\\..\\WR_install_status.txt");			
		} 
		System.out.println(" -------------- "+new File("\\PATCHES\\log\\patchlog.txt").getAbsolutePath());
		//create byte buffer
		byte[] buffer = new byte[1024];
		//create object of FileOutputStream


		FileOutputStream fos = new FileOutputStream("patchLog.zip");

		//create object of ZipOutputStream from FileOutputStream
		ZipOutputStream zos = new ZipOutputStream(fos);

		try{    
			//loop through files to zip files
			for (String file : srcFiles) {

				File srcFile = new File(file);
				FileInputStream fis = new FileInputStream(srcFile); 

				//begin writing a new ZIP entry, positions the stream to the start of the entry data
				zos.putNextEntry(new ZipEntry(srcFile.getName()));

				int length;

				try {
					//copy the file content into the entry
					while ((length = fis.read(buffer)) >= 0) {
						zos.write(buffer, 0, length);
					}
				} finally {
					//close the InputStream
					fis.close();
				}

			}

		} finally{
			//close the ZipOutputStream
			zos.close();

			//close the FileOutputStream
			fos.close();
		}
		return new File("patchLog.zip");


	}
}

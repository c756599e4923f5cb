/*
 * Creates Content Engine file storage areas in an object store, one per day, with root paths and
 * display names built from month, day and year numbers. The constructor connects to the given URL,
 * pushes an authenticated subject onto the thread's UserContext and fetches the named object
 * store, which the instance methods then use. main reads the URI from configuration and calls
 * buildStorageAera, which builds a path and a display name for each day and year and creates one
 * storage area per pair.
 */
package com.talvivik.pb.i.imageplatform.util;

import com.filenet.api.admin.FileStorageArea;
import com.filenet.api.admin.StorageArea;
import com.filenet.api.constants.DirectoryStructure;
import com.filenet.api.constants.RefreshMode;
import com.filenet.api.core.Connection;
import com.filenet.api.core.Domain;
import com.filenet.api.core.Factory;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.util.UserContext;
import com.talvivik.pb.i.imageplatform.service.ConfigurationManager;

import javax.security.auth.Subject;

public class CEUtilities 
{
	private ObjectStore osObj = null;
	
	CEUtilities(String userName, String password, String url, String objectStoreName)	 
	{
		 Connection con = Factory.Connection.getConnection(url);
		 Subject sub = UserContext.createSubject(con, userName, password, "FileNetP8WSI");
		 UserContext uc = UserContext.get();
		 // The subject is pushed before the domain and object store fetches, so those calls run as
		 // this user.
		 uc.pushSubject(sub);
		 Domain dom = Factory.Domain.fetchInstance(con, null, null);
		 this.osObj = Factory.ObjectStore.fetchInstance(dom, objectStoreName, null);
	}
	
	/*
	 * This method creates a file storage area with the given root path and display name in the object store. 
	 */
	public String createFileStorageArea(String path, String displayName)
	{
		//create the File Storage area object
		FileStorageArea fileStorageArea = 
			Factory.FileStorageArea.createInstance(this.osObj, "FileStorageArea");
		//set properties
		fileStorageArea.set_RootDirectoryPath(path);
		fileStorageArea.set_DisplayName(displayName);
		// New areas use the small directory structure under the given root path.
		fileStorageArea.set_DirectoryStructure(DirectoryStructure.DIRECTORY_STRUCTURE_SMALL);
		//save changes
		fileStorageArea.save(RefreshMode.NO_REFRESH);
		return "";	
	}

	/* Method to get the display name of a storage area with the specified display name from the object store,
	 * or null if there is none.
	 */
		
	public String getStorageArea(String storageAreaName)
	{
		String displayName=null;
		StorageArea storageArea = 
			CEHelper.getStorageArea(this.osObj, storageAreaName);
		// A null result from CEHelper means no area has that name, so null is returned.
		if(null!=storageArea)
		{
			displayName= storageArea.get_DisplayName();
			return displayName;
		}
		else
		{
		  return displayName;
		}
	}
	/**
	 * Builds areas for days 29 through 30 of month "m09"; for j=29 the path is "/content/m09/d29"
	 * and the display name is "m09d29".
	 */
	private static void buildSA(String userName, String password, String objectStoreName, String url)
	{
		String prefix = "/content/";
		String month = "m09";
		int intDayofMonth=30;
		
		prefix += month;
		
		for(int j=29; j<=intDayofMonth; j++)
		{
			String path = prefix;
			path += "/d";
			
			String day = month;
			day +="d";
			
			// Days below 10 get a leading zero in both strings so every day takes two digits.
			if(j < 10)
			{
				path += "0";
				path += j;

				day += "0";
				day += j;
			}
			else
			{
				path += j;

				day += j;

			}
				
			System.out.println(path);
			System.out.println(day);
			
			CEUtilities createSA = 
				new CEUtilities(userName, password, url, objectStoreName);
			createSA.createFileStorageArea(path, day);
		}
				
	}
	public static void buildStorageAera(String userName, String password, String objectStoreName, String url)
	{
		
		String prefix = "/cecontent/";
		String month = "12";
		int intDayofMonth=31;
		
		prefix += "m";
		prefix += month;
		
			// The outer loop runs over days 1 to 31 and the inner loop over years, so each day
			// gets one area per year.
			for(int j=1; j<=intDayofMonth; j++)
			{
				for(int year=2014; year<=2021; year++)
				{
					String path = prefix;
					path += "/";
					path += year;
					
					path += month;
					path += "/d";					
	
					String day = "y";
					day += year;
					day += "m";
					day +=month;
					day +="d";
					
					// For year Y and j=5 the path becomes "/cecontent/m12/Y12/d05" and the display
					// name "yYm12d05".
					if(j < 10)
					{
						path += "0";
						path += j;
	
						day += "0";
						day += j;
					}
					else
					{
						path += j;
	
						day += j;
	
					}
					
					System.out.println(path);
					System.out.println(day);
					
					// Each area is created through a newly constructed instance, so a connection
					// is opened and a subject pushed on every iteration.
					CEUtilities createSA = 
						new CEUtilities(userName, password, url, objectStoreName);
					createSA.createFileStorageArea(path, day);
				}	
			}
	}
	public static void main(String[] args) 
	{
		String userName = "ceadmin";
		String password = "password";
		String objectStoreName = "os03";
		String url=ConfigurationManager.getInstance().getConfigValue("CEURI");
		System.setProperty("filenet.pe.bootstrap.ceuri", url);
		
				
		buildStorageAera(userName, password, objectStoreName, url);		
	}
	
}

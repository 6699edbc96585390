/*
 * Command-line tool that prints the OS name and JRE version from system properties, then finds its
 * own class file as a resource. When that URL starts with "jar", it opens it as a JarURLConnection
 * and prints Implementation-Version from the manifest's main attributes.
 */
package com.dalberex.util;

import java.net.JarURLConnection;
import java.net.URL;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

/**
 * GetJCEDetails prints the OS name, the running JRE version and the CADP for JAVA version read from the jar manifest.
 */
public class GetJCEDetails {
	public static void main(String args[]){
		System.out.println("OS details: "+System.getProperty("os.name"));
		System.out.println("JRE version: "+System.getProperty("java.version"));
		getJCEVersion();
	}
	public static void getJCEVersion() {
		String className = GetJCEDetails.class.getSimpleName() + ".class";
		String classPath = GetJCEDetails.class.getResource(className).toString();
		// Any other scheme, such as file: when classes are loaded from a directory, ends here
		// without reading a manifest.
		if (!classPath.startsWith("jar")) {
			System.out.println("Could not get CADP for JAVA version and minimum java version supported");
		} else {
			try {
				URL url = new URL(classPath);
				JarURLConnection jarConnection = (JarURLConnection) url.openConnection();
				Manifest manifest = jarConnection.getManifest();
				Attributes mainAttribs = manifest.getMainAttributes();
				String jceVersion = mainAttribs.getValue("Implementation-Version");
				if (jceVersion != null) {
					System.out.println("CADP for JAVA version: " + jceVersion);
				} else {
					System.out.println("Could not get CADP for JAVA version");
				}
				// Fixed text, printed whether or not the manifest had a version.
				System.out.println("Minimum java version supported: 1.8.0_111");
			} catch (Exception ex) {
				System.out.println("Error occurred: " + ex.getMessage());
			}			
		}
	}
}

/*
 * Holds an app package's version name and numeric version code.
 */
package com.brirenix.bean;

public class PackageInf {
	
	public String version;//版本名称
	public int versionCode;//版本号
	
}

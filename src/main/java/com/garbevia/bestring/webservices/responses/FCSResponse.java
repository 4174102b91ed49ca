/*
 * Generic server envelope: a status Code, a message and typed content, plus the app-version fields
 * that VolleyManager broadcasts.
 */
package com.garbevia.bestring.webservices.responses;

public abstract class FCSResponse <T> {

	public Code code;
	public String message;
	public T content;
	public String apkFileName;
	public int apkVersion;
	public long timestamp;
    public String minApkFileName;
    public int minApkVersion;

    public enum Code {OK, ERROR, NOT_FOUND, UP_TO_DATE};
	
}

/*
 * Holds a school's id and name as strings, plus three fixed string key constants.
 */
package com.evdano.domian;

public class SchoolInfo {
	public String id = "";
    public String name = "";
    public static final String ID = "_id";
    public static final String SCHOOLID = "schoolid";
    public static final String SCHOOLNAME = "schoolname";
}

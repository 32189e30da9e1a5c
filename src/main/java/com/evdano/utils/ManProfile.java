/*
 * Serializable profile holder that pairs a newly created Person with school, coordinates,
 * registration time and a login count, all starting empty or zero.
 */
package com.evdano.utils;

import java.io.Serializable;

public class ManProfile implements Serializable {
	private static final long serialVersionUID = 1L;

	public ManProfile() 
	{
	    man = new Person();
	}
	
	public Person man;	
	public String school = "";
	public String longitude = "";
	public String latitude = "";
	public String regtime = "";
	public int total_login=0;
}

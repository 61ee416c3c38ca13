package com.melrinia.sinker;

public class Filter {
	public Long[] doc_id;
	public Integer[] status;
	public String filterId;
	public String query;	
}

/*
 * Pairs a name with a table name; both are set only by the constructor and read through getters.
 */
package com.brilelor.settingssaver.DatabaseUtils;

public class ListItemFinal{
	
	private String variable;
	private String table;
	
	public ListItemFinal(String name, String table){
		variable = name;
		this.table = table;
	}
	
	/**
	 * Returns the constructor's name argument, which is stored in the field called variable.
	 */
	public String getName(){
		return variable;
	}
	public String getTable(){
		return table;
	}
}

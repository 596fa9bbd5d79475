/*
 * Carries one setting as five strings that are fixed at construction, since no method changes them
 * afterwards, and are read back through getters.
 */
package com.brilelor.settingssaver.DatabaseUtils;

/**
 * One setting: id, variable name, value, package and the table holding it.
 */
public class SettingsItem{
	private String id;
	private String variable;
	private String value;
	private String pkg;
	private String table;
	/**
	 * Stores each argument as given, with no null or format checks.
	 */
	public SettingsItem(String id, String variable, String value, String pkg, String table){
		this.id = id;
		this.variable = variable;
		this.value = value;
		this.pkg = pkg;
		this.table = table;
	}
	public String getId(){
		return id;
	}
	public String getVariable(){
		return variable;
	}
	/**
	 * Returns the same field as getVariable, so the name and the variable are always one value.
	 */
	public String getName(){
		return variable;
	}
	public String getValue(){
		return value;
	}
	public String getPackage(){
		return pkg;
	}
	public String getTable(){
		return table;
	}
}

package com.brilelor.settingssaver;

/**
 * One setting: id, variable name, value and the table holding it.
 */
public class SettingsItem{
	private int id;
	private String variable;
	private String value;
	private String table;
	public SettingsItem(int i, String v, String vv, String t){
		id = i;
		variable = v;
		value = vv;
		table = t;
	}
	public int getId(){
		return id;
	}
	public String getVariable(){
		return variable;
	}
	public String getTable(){
		return table;
	}
}

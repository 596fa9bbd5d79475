/*
 * Builds the settings screen from the settings XML and mirrors values stored in the preferences
 * file named by Global_vars.prefsName, which the listeners write through one shared editor.
 * onCreate reads stored values into switches, summaries and list indexes, then attaches listeners.
 * Several save switches and the schedule interval and time only raise the not-supported dialog and
 * reject the change, while the backup folder, theme, ROM name, schedule switch and auto-delete
 * count are stored. Turning scheduling on calls setAlarm, which computes and stores the next run
 * and registers a wakeup broadcast to AlarmReceiver; turning it off cancels that broadcast.
 */
package com.brilelor.settingssaver;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.app.TimePickerDialog.OnTimeSetListener;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TimePicker;
import android.widget.Toast;

import com.brilelor.settingssaver.Exception.ExceptionHandler;
import com.brilelor.settingssaver.Schedule.AlarmReceiver;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class SettingsActivity extends PreferenceActivity {
	
	/**
	 * Opened with MODE_MULTI_PROCESS; editor is taken from it once in onCreate, so both must be
	 * set before any listener or helper that writes runs.
	 */
	private SharedPreferences mSharedPrefs;
    private SharedPreferences.Editor editor;
    
    /**
     * Last chosen backup folder with a trailing slash; it starts empty and is passed back to the
     * chooser as the start folder on each later open in this activity instance.
     */
    private String m_chosenDir = "";
    private boolean m_newFolderEnabled = true;
    /**
     * Stored save-appops and save-profiles flags, read in onCreate only to set the checked state
     * of their switches.
     */
    private boolean saveAppOps;
    private boolean saveProfiles;
    /**
     * Kept as a field because updateTimeIntervalPreferenceSum rewrites its summary, including when
     * setAlarm runs from the schedule switch listener.
     */
    private ListPreference scheduled_time;
    
    @SuppressWarnings("deprecation")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	// Installed first so that a crash during theme or preference setup also goes to
    	// ExceptionHandler.
    	Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(SettingsActivity.this));
    	
    	mSharedPrefs = getSharedPreferences(Global_vars.prefsName, Context.MODE_MULTI_PROCESS);
    	editor = mSharedPrefs.edit();
    	
		// The theme has to be applied before super.onCreate builds any views; a stored value
		// outside 0 to 2 leaves the manifest theme in place.
		switch(mSharedPrefs.getInt(Global_vars.prefsTheme, 0)){
			case 0: this.setTheme(R.style.AppTheme); break;
			case 1: this.setTheme(R.style.AppThemeDark); break;
			case 2: this.setTheme(R.style.AppThemeWallpaper); break;
		}

    	super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.settings);
              
        // Writes the XML defaults into the default shared preferences, not into mSharedPrefs, and
        // with readAgain false only on the first run.
        PreferenceManager.setDefaultValues(this, R.xml.settings, false);
        
        // These fallbacks apply when a key was never stored: every flag defaults to false except
        // save_lcd, which defaults to true.
        saveProfiles = mSharedPrefs.getBoolean(Global_vars.settings_save_profiles, false);
        saveAppOps = mSharedPrefs.getBoolean(Global_vars.settings_save_appops, false);
        boolean schedule_switch = mSharedPrefs.getBoolean(Global_vars.settings_schedule_backups, false);
        boolean save_lcd = mSharedPrefs.getBoolean(Global_vars.settings_save_lcd, true);
        boolean save_accounts = mSharedPrefs.getBoolean(Global_vars.settings_save_accounts, false);
        boolean save_keyboard = mSharedPrefs.getBoolean(Global_vars.settings_save_keyboard, false);

        Preference delete_backups = findPreference("delbak");
        final Preference select_backup_dir = findPreference(getString(R.string.homedir));
        ListPreference theme_select = (ListPreference) findPreference("theme");
        
        SwitchPreference save_profiles_switch = (SwitchPreference) findPreference("settings_save_profiles");
        SwitchPreference save_appops_switch = (SwitchPreference) findPreference("settings_save_appops");
        SwitchPreference save_accounts_switch = (SwitchPreference) findPreference("settings_save_accounts");
        SwitchPreference save_keyboard_switch = (SwitchPreference) findPreference("settings_save_keyboard");

        final SwitchPreference enable_schedule_switch = (SwitchPreference) findPreference("scheduling_switch");
        final Preference default_rom_schedule = findPreference("scheduling_rom");
        scheduled_time = (ListPreference) findPreference("scheduling_time");
        final Preference weekly_scheduled_execution_time = findPreference("scheduling_moment");
        final ListPreference auto_delete = (ListPreference) findPreference("scheduling_auto_delete_");
        final PreferenceCategory advanced_settings = (PreferenceCategory) findPreference("category_advanced");

        // Used by the four save switches: a click raises the not-supported dialog, and the change
        // listener below then vetoes the toggle.
        OnPreferenceClickListener clickListener_notSupported = new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				showNotSupportedDialog();
				// Returning false lets the switch handle the click normally, so the change still
				// reaches listener_notSupported, which refuses it.
				return false;
			}
        };

        // Rejects every change, so the switch keeps its stored state
        OnPreferenceChangeListener listener_notSupported = new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {                   
				return false;
			}
        };
        
        // Checked state is taken from mSharedPrefs rather than left to the value the preference
        // keeps for its own key.
        save_profiles_switch.setChecked(saveProfiles);
        save_profiles_switch.setOnPreferenceClickListener(clickListener_notSupported);
        save_profiles_switch.setOnPreferenceChangeListener(listener_notSupported);
        
        save_appops_switch.setChecked(saveAppOps);
        save_appops_switch.setOnPreferenceClickListener(clickListener_notSupported);
        save_appops_switch.setOnPreferenceChangeListener(listener_notSupported);
        
        save_accounts_switch.setChecked(save_accounts);
        save_accounts_switch.setOnPreferenceClickListener(clickListener_notSupported);
        save_accounts_switch.setOnPreferenceChangeListener(listener_notSupported);
        
        save_keyboard_switch.setChecked(save_keyboard);
        save_keyboard_switch.setOnPreferenceClickListener(clickListener_notSupported);
        save_keyboard_switch.setOnPreferenceChangeListener(listener_notSupported);

        if(delete_backups!=null){
        	delete_backups.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				
				@Override
				public boolean onPreferenceClick(Preference preference) {
                    Intent deleteintent = new Intent(SettingsActivity.this,BackupManager.class);
                    // Opens BackupManager as a separate activity; returning false leaves the
                    // preference's default click handling in place.
                    startActivity(deleteintent);
					return false;
				}
			});
        }
        
        
        if(select_backup_dir != null){
            Global_vars options = new Global_vars(this);
            // Until a folder is picked, the summary shows the home directory that Global_vars
            // reports.
            select_backup_dir.setSummary(options.getHomeDir());
            select_backup_dir.setOnPreferenceClickListener(new OnPreferenceClickListener() {

               @Override
               public boolean onPreferenceClick(Preference arg0) {
            	   DirectoryChooserDialog directoryChooserDialog = new DirectoryChooserDialog(SettingsActivity.this,
                            new DirectoryChooserDialog.ChosenDirectoryListener() 
                   {
                      @Override
                      public void onChosenDir(String chosenDir) 
                      {
                         // A trailing slash is appended, so choosing /sdcard/backups stores
                         // /sdcard/backups/ under the homedir key; the value is saved at once and
                         // exit_dialog then offers to close the app.
                         m_chosenDir = chosenDir +"/";
                         select_backup_dir.setSummary(m_chosenDir);
                         editor.putString("homedir", m_chosenDir).apply();
                         new exit_dialog().show(getFragmentManager(),"EXIT");

                      }
                   }); 

                   // Load directory chooser dialog for initial 'm_chosenDir' directory.
                   // The registered callback will be called upon final directory selection.
                   directoryChooserDialog.chooseDirectory(m_chosenDir);
                   m_newFolderEnabled = ! m_newFolderEnabled;
                   return true;
               }
               });
         }
        
        if(theme_select != null){
	        // Values 0 to 2 match the theme switch at the top of onCreate, and the stored int also
	        // serves as the list index, so entries[itemIndex] is the label of the current theme.
	        final CharSequence[] entryValues = { "0", "1", "2" };
	        final CharSequence[] entries = {
				getString(R.string.theme_light),
				getString(R.string.theme_dark),
				getString(R.string.theme_wallpaper)
	        };
	        theme_select.setEntries(entries);
	        theme_select.setEntryValues(entryValues);
	        
	        int itemIndex = mSharedPrefs.getInt(Global_vars.prefsTheme, 0);
	        theme_select.setValueIndex(itemIndex);
	        theme_select.setSummary(entries[itemIndex]);

            theme_select.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
		        @Override
		        public boolean onPreferenceChange(Preference arg0, Object newIndex) {	        	
		        	// The list passes its new value as a string such as "1" for dark; it is parsed
		        	// back because the theme is stored as an int and only takes effect in the next
		        	// onCreate, hence the exit dialog.
		        	editor.putInt(Global_vars.prefsTheme,Integer.parseInt(newIndex.toString())).apply();
		        	new exit_dialog().show(getFragmentManager(),"EXIT");
		            return true;
		        }
		    });
	        
        }
        
        // The dependent schedule preferences follow the switch, so with scheduling off the ROM
        // name, interval, time and auto-delete entries cannot be opened.
        enable_schedule_switch.setChecked(schedule_switch);
        default_rom_schedule.setEnabled(schedule_switch);
        scheduled_time.setEnabled(schedule_switch);
        weekly_scheduled_execution_time.setEnabled(schedule_switch);
        auto_delete.setEnabled(schedule_switch);
        
        enable_schedule_switch.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// The new value arrives as a Boolean; toString followed by parseBoolean reads it
				// without a cast. Enabling schedules the next alarm from stored settings, and
				// disabling cancels the broadcast that uses the same request id.
				boolean enabled=Boolean.parseBoolean(newValue.toString());
				
				default_rom_schedule.setEnabled(enabled);
				scheduled_time.setEnabled(enabled);
				weekly_scheduled_execution_time.setEnabled(enabled);
				auto_delete.setEnabled(enabled);
				
				editor.putBoolean(Global_vars.settings_schedule_backups, enabled).apply();
				if(enabled){
					setAlarm();
				}
				else{
					cancelAlarm();
				}
		        return true;
			}
		});
        
        // Falls back to ROM when no name is stored; setAlarm puts the same name, with the same
        // fallback, into the alarm intent.
        default_rom_schedule.setSummary(mSharedPrefs.getString(Global_vars.prefsDefaultROMName,"ROM"));
        default_rom_schedule.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				showEditTextDialog(preference);
				return true;
			}
		});
        // When no interval is stored, the first array value is the default in days; for example, a
        // first value of "1" gives a one-day interval.
        String[] entryValues = this.getResources().getStringArray(R.array.schedule_time_interval_values);
        int selected_time_interval = mSharedPrefs.getInt(Global_vars.settings_scheduled_back_time_interval, Integer.parseInt(entryValues[0]));
        
        // Fallback next-run time: today plus the interval at the stored hour and minute, 12:00 by
        // default. Day 100 with interval 7 gives day 107, and the lenient Calendar carries a day
        // past the year's end into the next year. Seconds keep their current values.
        Calendar c=Calendar.getInstance();
        int days=c.get(Calendar.DAY_OF_YEAR) + selected_time_interval;
        c.set(Calendar.DAY_OF_YEAR, days);
        c.set(Calendar.MINUTE, mSharedPrefs.getInt(Global_vars.scheduled_minute, 0));
        c.set(Calendar.HOUR_OF_DAY, mSharedPrefs.getInt(Global_vars.scheduled_hour_of_day, 12));
        updateTimeIntervalPreferenceSum(mSharedPrefs.getLong(Global_vars.scheduled_millis, c.getTimeInMillis()));
        
        scheduled_time.setEntryValues(entryValues);
        scheduled_time.setEntries(entryValues);
        // Entries and values are the same strings, so the list shows raw day counts; the index is
        // found by matching the stored int as text.
        scheduled_time.setValueIndex(Arrays.asList(entryValues).indexOf(String.valueOf(selected_time_interval)));
        // Rejecting every change keeps the stored interval; the only effect is the not-supported
        // dialog.
        scheduled_time.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				showNotSupportedDialog();
		        return false;
			}
		});
        
        // When no execution time is stored, the summary falls back to c's time in 24-hour HH:mm,
        // which is 12:00 with the default hour and minute.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
        weekly_scheduled_execution_time.setSummary(mSharedPrefs.getString(Global_vars.settings_scheduled_execution_time, sdf.format(c.getTime())));
        weekly_scheduled_execution_time.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// The picker always opens at 12:00 in 24-hour mode; confirming any time only shows
				// the not-supported dialog and stores nothing.
				TimePickerDialog timePickerDialog = new TimePickerDialog(SettingsActivity.this, new OnTimeSetListener() {
					
					@Override
					public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
						showNotSupportedDialog();
					}
				}, 12, 0, true);
				
				timePickerDialog.show();
				return false;
        	}
        });
 
        
        // Entries and values come from the same array, so the listener receives the displayed
        // text: either the deactivate label or a number.
        auto_delete.setEntries(getResources().getStringArray(R.array.schedule_auto_delete_keep_x_backups));
        auto_delete.setEntryValues(getResources().getStringArray(R.array.schedule_auto_delete_keep_x_backups));
        // The stored count doubles as the list index, so a count of N selects array position N; 0
        // means auto-delete is off.
        int selected_auto_delete = mSharedPrefs.getInt(Global_vars.settings_scheduled_auto_delete, 0);
        auto_delete.setValueIndex(selected_auto_delete);
        if(selected_auto_delete == 0){
        	auto_delete.setSummary(getString(R.string.settings_auto_delete_deactivate));
        }
        else{
        	// The XYZ placeholder is replaced by the count, so a count of 3 puts 3 in its place in
        	// the summary string.
        	auto_delete.setSummary(getString(R.string.settings_auto_delete_sum).replace("XYZ", String.valueOf(selected_auto_delete)));
        }
        auto_delete.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// The deactivate label has to be checked first, because parseInt on that text
				// would throw NumberFormatException.
				if(newValue.toString().equals(getString(R.string.settings_auto_delete_deactivate))){
					editor.putInt(Global_vars.settings_scheduled_auto_delete, 0).apply();
					auto_delete.setSummary(getString(R.string.settings_auto_delete_deactivate));
					return true;
				}
				else{
					int auto_delete_count = Integer.parseInt(newValue.toString());
					editor.putInt(Global_vars.settings_scheduled_auto_delete, auto_delete_count).apply();
					auto_delete.setSummary(getString(R.string.settings_auto_delete_sum).replace("XYZ", String.valueOf(auto_delete_count)));
					return true;
				}
			}
		});
    }
    
    /**
     * Lets the user pick a weekday, moves the next run to that weekday at the stored hour and
     * minute, stores days as the interval and the run time as scheduled_millis, then reschedules.
     */
    private void showDayOfWeekChooser(final int days){
    	final String[] days_of_week_values = getResources().getStringArray(R.array.days_of_week_values);
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setSingleChoiceItems(R.array.days_of_week, -1, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Calendar calendar=Calendar.getInstance();
				int selected_one = Integer.parseInt(days_of_week_values[which]);
				// Setting DAY_OF_WEEK moves the calendar within the current week; when the check
				// holds, seven days are added to push it into the next week.
				calendar.set(Calendar.DAY_OF_WEEK, selected_one);
				if(calendar.get(Calendar.DAY_OF_WEEK) >= selected_one){
					int days = calendar.get(Calendar.DAY_OF_YEAR) + 7;
					calendar.set(Calendar.DAY_OF_YEAR, days);
				}

		        calendar.set(Calendar.MINUTE, mSharedPrefs.getInt(Global_vars.scheduled_minute, 0));
		        calendar.set(Calendar.HOUR_OF_DAY, mSharedPrefs.getInt(Global_vars.scheduled_hour_of_day, 12));						
				// This put is not applied on its own; the apply on the next line commits both
				// edits together before setAlarm reads the interval through getDays.
				editor.putInt(Global_vars.settings_scheduled_back_time_interval, days);
				editor.putLong(Global_vars.scheduled_millis, calendar.getTimeInMillis()).apply();
				setAlarm();
                dialog.dismiss();
            }
        });
		
		builder.show();
    }
        
    /**
     * OK is a plain Button inside the layout rather than a builder button, so the dialog closes
     * only when this code dismisses it, and setCancelable(false) blocks back and outside taps.
     */
    private void showEditTextDialog(final Preference preference){
    	
    	AlertDialog.Builder alert = new AlertDialog.Builder(this);

    	alert.setTitle(R.string.edt_rom_name);

    	final LinearLayout layout = new LinearLayout(this);
    	// text field above the OK button
    	layout.setOrientation(LinearLayout.VERTICAL);

    	final Button button = new Button(this);
    	button.setText(getResources().getString(R.string.ok));
    	
    	final EditText edt = new EditText(this);
    	edt.setHeight(150);
    	edt.setWidth(340);
    	edt.setGravity(Gravity.LEFT);
    	edt.setImeOptions(EditorInfo.IME_ACTION_DONE);

    	layout.addView(edt, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
    	layout.addView(button, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

    	alert.setView(layout);

    	alert.setCancelable(false);
    	final Context mContext = this;

    	// show() has to run before the click listener is set, so that dlg exists for the listener
    	// to dismiss.
    	final AlertDialog dlg = alert.show();

    	button.setOnClickListener(new View.OnClickListener() {			
    		@Override
    		public void onClick(View v) {
    			String ROMname = edt.getText().toString();
    			// A name with a space shows a toast and keeps the dialog open; an empty name
    			// closes the dialog and leaves the stored name unchanged.
    			if(ROMname.contains(" ")){
    				Toast.makeText(mContext, R.string.space_error, Toast.LENGTH_LONG).show();
    			}
    			else if(!ROMname.equals("")){
    				preference.setSummary(ROMname);
    				editor.putString(Global_vars.prefsDefaultROMName, ROMname).apply();
    				dlg.dismiss();
    			}
    			else{
    				dlg.dismiss();
    			}
    		}
    	});
    }
    
    /**
     * Joins getSummary's interval text with the next run formatted as day.month.year hour:minute,
     * using the default locale.
     */
    private void updateTimeIntervalPreferenceSum(long millis){
    	SimpleDateFormat sdf=new SimpleDateFormat("dd.MM.yyyy HH:mm");
    	scheduled_time.setSummary(
    			this.getSummary() + ", " + getString(R.string.scheduling_next_backup) + ": " + sdf.format(new Date(millis) )
    			);
    }
    
    /**
     * Interval in days, 1 when none is stored; onCreate falls back to the first array value
     * instead.
     */
    private int getDays(){
    	int days=mSharedPrefs.getInt(Global_vars.settings_scheduled_back_time_interval, 1);
    	return days;
    }
    /**
     * Hour part of the stored HH:mm text: "07:30" gives 7, and the "00:00" default gives 0.
     */
    private int getHours(){
    	String[] time = mSharedPrefs.getString(Global_vars.settings_scheduled_execution_time, "00:00").split(":");
    	
    	int hours = Integer.parseInt(time[0]);
    	return hours;
    }
    
    /**
     * Minute part of the same text: "07:30" gives 30.
     */
    private int getMinutes(){
    	String[] time = mSharedPrefs.getString(Global_vars.settings_scheduled_execution_time, "00:00").split(":");
    	
    	int minutes = Integer.parseInt(time[1]);
    	return minutes;
    }
    
    /**
     * Counts of 7 and 14 are shown as weeks by swapping the digits in the number text: 14 becomes
     * "2 " plus the plural week string, while 3 becomes "3 " plus the plural sum string.
     */
    private String getSummary(){
    	String sum = String.valueOf(this.getDays()) + " ";
    	String week = getString(R.string.scheduling_time_interval_week);
    	String weekplural = getString(R.string.scheduling_time_interval_week_plural);
    	String sumsingular = getString(R.string.scheduling_time_interval_sum_singular);
    	String sumplural = getString(R.string.scheduling_time_interval_sum_plural);
    	
    	switch(this.getDays()){
	    	case 1: sum = sum + sumsingular; break;
	    	case 7: sum = sum.replace("7", "1") + week; break;
	    	case 14: sum = sum.replace("14", "2") + weekplural; break;
	    	default: sum = sum + sumplural;break;
	    }
    	return sum;
    }
    
    /**
     * Stores a switch's new boolean under its own key in mSharedPrefs and accepts the change;
     * other preference types are accepted without being stored.
     */
    private OnPreferenceChangeListener listener = new OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference p, Object newValue) {
            if(p instanceof SwitchPreference){
                mSharedPrefs.edit().putBoolean(p.getKey(), Boolean.parseBoolean(newValue.toString())).apply();
            }
            return true;
        }
    };
    
    /**
     * Cancel only closes the dialog; OK starts a view intent for a web address ending in this
     * app's package name.
     */
    private void showNotSupportedDialog(){
    	new AlertDialog.Builder(this).setTitle(R.string.available_pro).setMessage(R.string.available_pro_sum)
    	.setNegativeButton(R.string.btn_cancel, null)
    	.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName()));
				startActivity(intent);
			}
		}).show();
    }
    
    /**
     * The ROM name and the appops and profiles flags are copied into the intent as they are at the
     * moment of this call.
     */
    private void setAlarm(){
        Intent alarmIntent = new Intent(this, AlarmReceiver.class);
		
		//Intent to send the name and initialize the backup
		alarmIntent.putExtra(Global_vars.scheduled_intent_rom_name, mSharedPrefs.getString(Global_vars.prefsDefaultROMName,"ROM"));
		alarmIntent.putExtra(Global_vars.scheduled_intent_appops, mSharedPrefs.getBoolean(Global_vars.settings_save_appops, false));
		alarmIntent.putExtra(Global_vars.scheduled_intent_profiles, mSharedPrefs.getBoolean(Global_vars.settings_save_profiles, false));

	    // A fixed request id with FLAG_UPDATE_CURRENT keeps a single PendingIntent whose extras a
	    // later call replaces, and AlarmManager.set replaces an earlier alarm for an equal
	    // PendingIntent.
	    PendingIntent pending = PendingIntent.getBroadcast(this, Global_vars.scheduled_Backup_id, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	    
	    Calendar c=Calendar.getInstance(TimeZone.getDefault());
        c.set(Calendar.YEAR,c.get(Calendar.YEAR));
        // The target day is today plus getDays unless a specific day of year is stored, in which
        // case the stored day wins. Day 100 with a 7-day interval gives day 107 at the stored hour
        // and minute.
        int days=c.get(Calendar.DAY_OF_YEAR) + this.getDays();
        days = mSharedPrefs.getInt(Global_vars.settings_scheduled_day_of_year, days);
        c.set(Calendar.DAY_OF_YEAR, days);
        c.set(Calendar.HOUR_OF_DAY, mSharedPrefs.getInt(Global_vars.scheduled_hour_of_day, 12));
        c.set(Calendar.MINUTE, mSharedPrefs.getInt(Global_vars.scheduled_minute, 0));
        // The summary and scheduled_millis both record this time, so onCreate shows it the next
        // time the screen opens.
        updateTimeIntervalPreferenceSum(c.getTimeInMillis());

	    editor.putLong(Global_vars.scheduled_millis, c.getTimeInMillis()).apply();
	    
		AlarmManager alarm = (AlarmManager)this.getSystemService(ALARM_SERVICE);
	    // RTC_WAKEUP fires at wall-clock time and wakes the device; set registers a single alarm.
	    alarm.set(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pending);
    }
    
    /**
     * Matching ignores extras, so this intent, built without them but with the same component and
     * request id, finds and cancels the PendingIntent from setAlarm.
     */
    private void cancelAlarm(){
        Intent alarmIntent = new Intent(this, AlarmReceiver.class);
        PendingIntent pending = PendingIntent.getBroadcast(this, Global_vars.scheduled_Backup_id, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
 
        AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarm.cancel(pending);
    }
}

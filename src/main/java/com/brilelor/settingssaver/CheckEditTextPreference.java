package com.brilelor.settingssaver;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * A dialog with a number field and a switch. The number is stored as an int in the app
 * preferences, and -1 means disabled. The switch state is a separate boolean there.
 */
public class CheckEditTextPreference extends DialogPreference {
    private android.widget.EditText editText;
    private android.widget.Switch mSwitch;
    private String etValue;
    //get preferences for global disable
    android.content.SharedPreferences mySharedPreferences = getContext().getSharedPreferences(com.brilelor.settingssaver.Global_vars.prefsName, Context.MODE_MULTI_PROCESS);



    public CheckEditTextPreference(Context context, AttributeSet attrs) {

        super(context, attrs);
    }

    public CheckEditTextPreference(Context context, AttributeSet attrs,
                                   int defStyleAttr) {

        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onBindDialogView(final View view) {
        super.onBindDialogView(view);
        // set the correct state of the switch
        mSwitch.setChecked(isCustomLcdEnabled());
        // set the correct value of the edittext
        if (isCustomLcdEnabled() & getValueEt().equals("-1") != true) {
            editText.setText(getValueEt());
            editText.setSelection(editText.getText().length());
        } else {
        editText.setText(getContext().getString(R.string.settings_auto_delete_deactivate));
        }
    }

    @Override
    protected View onCreateDialogView() {
        // create view
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The margins are in pixels, not dp.
        params.setMargins(25, 0, 0, 0);
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(params);

        // create switch
        mSwitch = new android.widget.Switch(getContext());
        mSwitch.setChecked(isCustomLcdEnabled());
        mSwitch.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        mSwitch.setText(R.string.lcd_custom_value_switch_text);

        // create edittext
        editText = new android.widget.EditText(getContext());
        // Only digits can be typed, but the field can still be empty, which the catch below
        // handles.
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        editText.setLayoutParams(params);
        editText.setEnabled(isCustomLcdEnabled());

        FrameLayout dialogView = new FrameLayout(getContext());

        // add UI elements to view
        layout.addView(editText);
        layout.addView(mSwitch);

        dialogView.addView(layout);

        // add switch listener
        mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // The switch writes the enabled flag immediately, before OK or Cancel. A cancel undoes
            // it only while the field shows the disabled text.
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                // enable edittext
                editText.setEnabled(isChecked);
                //set the boolean to the switch state
                mySharedPreferences.edit().putBoolean(Global_vars.settings_save_lcd_custom_value_enabled, isChecked).apply();
                // check status
                if (isChecked != true) {
                    //if switch disabled, set text to "Disabled"
                    editText.setText(getContext().getString(R.string.settings_auto_delete_deactivate));

                } else {
                    try {
                        //store the EditText value, or -1 if it is empty or not a number
                        setValueChk(Integer.parseInt(editText.getText().toString()));

                    } catch (NumberFormatException e) {
                        // Turning the switch on with an empty or invalid field stores -1 and
                        // clears the field for input.
                        setValueChk(-1);
                        editText.setText("");

                    }

                }
            }

        });

        return dialogView;

    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {

        String val = editText.getText().toString();

        // if OK button was clicked
        if (positiveResult) {

            // if mSwitch is off, EditText is empty or shows the disabled text, store -1
            if (isCustomLcdEnabled() != true || val.equals("") || val.equals(getContext().getString(R.string.settings_auto_delete_deactivate))) {
                // Every disabled case stores -1 and forces the flag off, even if the switch was
                // on.
                val = "-1";
                mySharedPreferences.edit().putBoolean(Global_vars.settings_save_lcd_custom_value_enabled, false).apply();
                setValueChk(Integer.parseInt(val));
                setValueEt(val);
                callChangeListener(val);


                // return EditText input value
            } else {
                try {
                    setValueChk(Integer.parseInt(val));
                } catch (NumberFormatException e) {
                    // a number beyond the int range is stored as -1, as the switch does
                    val = "-1";
                    setValueChk(-1);
                }
                setValueEt(val);
                callChangeListener(val);

            }

            // on cancel, reset to -1 if the EditText shows the disabled text
        } else {
            // Any other text is left as the switch already stored it.
            if (val.equals(getContext().getString(R.string.settings_auto_delete_deactivate))) {
                mySharedPreferences.edit().putBoolean(Global_vars.settings_save_lcd_custom_value_enabled, false).apply();
                setValueChk(-1);
                setValueEt("-1");
                callChangeListener("-1");

            }

        }

    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // The default from XML is read as a string.
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue,
                                     Object defaultValue) {
        // This restores the string saved under the preference key. getValueEt reads the separate
        // int setting instead.
        setValueEt(restorePersistedValue ? this.getPersistedString("") : defaultValue
                .toString());
    }

    // store the value of EditText
    public void setValueEt(String etValue) {
        this.etValue = etValue;
        this.persistString(this.etValue);
    }

    // get the stored custom value as string
    public String getValueEt() {
        // Returns "-1" when no value has ever been stored.
        return String.valueOf(mySharedPreferences.getInt(Global_vars.settings_save_lcd_custom_value, -1));
    }

    // write the last Value to shared preferences
    public void setValueChk(int valueChk) {
        mySharedPreferences.edit().putInt(Global_vars.settings_save_lcd_custom_value, valueChk).apply();
    }

    // returns true if the custom lcd value is enabled
    public boolean isCustomLcdEnabled() {
        return mySharedPreferences.getBoolean(Global_vars.settings_save_lcd_custom_value_enabled, false);
    }

}

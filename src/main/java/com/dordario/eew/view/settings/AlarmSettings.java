/*
 * Holds six option flags and a master enabled flag, all true by default, and round-trips them
 * through a seven-element JSON boolean array with Gson. applyTo reads a mode from AppPreferences
 * and sets it to 0 when the master flag is off or when the flag tied to that mode is off. fromJson
 * falls back to an all-true instance when Gson rejects the text.
 */
package com.dordario.eew.view.settings;

import com.dordario.eew.util.AppPreferences;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import app.logging.AppLogger;

import java.io.Serializable;

public class AlarmSettings implements Serializable {
    /**
     * Every flag starts true, so a fresh instance has everything switched on.
     */
    private boolean option1 = true, option3 = true, option5=true, option6 = true, option7 = true, option4 = true;
    private boolean enabled = true;

    // Serialized as a JSON array; fromJson and fromArray read the same order
    public String toJsonString() {
        // Index order is 0 option4, 1 option1, 2 option5, 3 option6, 4 option7, 5 option3, 6
        // enabled; with only option1 cleared the result is [true,false,true,true,true,true,true].
        Boolean[] arr = {
                getOption4(),
                getOption1(),
                getOption5(),
                getOption6(),
                getOption7(),
                getOption3(),
                isEnabled()
        };
        // Stays empty if Gson throws, so callers can receive an empty string instead of an array.
        String ret = "";
        try {
            Gson gson = new Gson();
            ret = gson.toJson(arr, Boolean[].class);
        } catch (Exception e) {
            AppLogger.logException(e);
        }
        return ret;
    }

    public boolean getOption4() {
        return option4;
    }

    public void setOption4(boolean option4) {
        this.option4 = option4;
    }

    public boolean getOption1() {
        return option1;
    }

    public void setOption1(boolean option1) {
        this.option1 = option1;
    }

    public boolean getOption5() {
        return option5;
    }

    public void setOption5(boolean option5) {
        this.option5 = option5;
    }

    public boolean getOption6() {
        return option6;
    }

    public void setOption6(boolean option6) {
        this.option6 = option6;
    }

    public boolean getOption7() {
        return option7;
    }

    public void setOption7(boolean option7) {
        this.option7 = option7;
    }

    public boolean getOption3() {
        return option3;
    }

    public void setOption3(boolean option3) {
        this.option3 = option3;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public static AlarmSettings fromJson(String string) {
        AlarmSettings settings = new AlarmSettings();
        try {
            Gson gson = new Gson();
            // Reading needs at least seven entries in the index order written by toJsonString.
            Boolean[] arr = gson.fromJson(string, Boolean[].class);
            settings.setOption4(arr[0]);
            settings.setOption1(arr[1]);
            settings.setOption5(arr[2]);
            settings.setOption6(arr[3]);
            settings.setOption7(arr[4]);
            settings.setOption3(arr[5]);
            settings.setEnabled(arr[6]);
        } catch (JsonSyntaxException ex) {
            AppLogger.logException(ex);
        }
        return settings;
    }

    /**
     * Uses the same index mapping as fromJson without any parsing; arr needs seven non-null
     * entries because each one is unboxed into a boolean setter.
     */
    static AlarmSettings fromArray(Boolean[] arr) {
        AlarmSettings settings = new AlarmSettings();
        settings.setOption4(arr[0]);
        settings.setOption1(arr[1]);
        settings.setOption5(arr[2]);
        settings.setOption6(arr[3]);
        settings.setOption7(arr[4]);
        settings.setOption3(arr[5]);
        settings.setEnabled(arr[6]);
        return settings;
    }

    // Resets the mode to 0 when it is switched off in these settings
    void applyTo(AppPreferences settings) {
        int mode = settings.getMode();
        // The master flag overrides the per-mode flags: when it is off, the mode becomes 0
        // whatever its value.
        if (!isEnabled())
            settings.setMode(0);
        else
        switch (mode) {
            // For example, mode 5 with option5 false becomes 0, while mode 5 with option5 true, or
            // a mode with no case here such as 0 or 2, stays as it is.
            case 1:
                if (!getOption1())
                    settings.setMode(0);
                break;
            case 4:
                if (!getOption4())
                    settings.setMode(0);
                break;
            case 5:
                if (!getOption5())
                    settings.setMode(0);
                break;
            case 6:
                if (!getOption6())
                    settings.setMode(0);
                break;
            case 7:
                if (!getOption7())
                    settings.setMode(0);
                break;
            default:
                break;
        }
    }
}

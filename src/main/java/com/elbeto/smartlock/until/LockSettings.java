package com.elbeto.smartlock.until;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.yuwentong.smartlock.neutral.R;

import java.util.ArrayList;
import java.util.Arrays;

public class LockSettings {
    private static LockSettings instance = new LockSettings();
    private boolean autoConnect;
    private Context context;
    private boolean enabled;
    private boolean locked;
    private boolean loggedIn;
    private int lockLevel;
    private boolean open;
    private boolean paired;
    private boolean registered;
    private byte[] sessionKey;
    private boolean verified;
    private boolean busy;
    private boolean reservedFlag;
    private String userId;
    private int userLevel;

    private String joinList(ArrayList<String> arrayList) {
        String str = null;
        if (!(arrayList == null || arrayList.size() == 0)) {
            StringBuilder stringBuilder = new StringBuilder();
            int i = 0;
            while (i < arrayList.size()) {
                stringBuilder.append((String) arrayList.get(i));
                if (i != arrayList.size() - 1) {
                    stringBuilder.append(",");
                }
                i++;
            }
            str = stringBuilder.toString();
        }
        return str;
    }

    private ArrayList<String> splitList(String str) {
        if (str == null) {
            return new ArrayList<>();
        }
        ArrayList<String> arrayList = new ArrayList<>(5);
        arrayList.addAll(Arrays.asList(str.split(",")));
        return arrayList;
    }

    private static String toHexString(byte[] bArr) {
        char[] toCharArray = "0123456789ABCDEF".toCharArray();
        char[] cArr = new char[(bArr.length * 2)];
        StringBuilder stringBuilder = new StringBuilder();
        int i = 0;
        while (i < bArr.length) {
            int i2 = bArr[i] & 255;
            int i3 = i * 2;
            cArr[i3] = toCharArray[i2 >>> 4];
            cArr[i3 + 1] = toCharArray[i2 & 15];
            stringBuilder.append(cArr[i3]);
            stringBuilder.append(cArr[i3 + 1]);
            i++;
        }
        return stringBuilder.toString();
    }

    private static byte[] hexToBytes(String str) {
        int length = str.length() / 2;
        byte[] bArr = new byte[length];
        for (int i = 0; i < length; i++) {
            try {
                bArr[i] = (byte) Integer.parseInt(str.substring(i * 2, (i * 2) + 2), 16);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return bArr;
    }

    public static LockSettings getInstance() {
        return instance;
    }

    public static LockSettings withContext(Context context) {
        instance.context = context;
        return instance;
    }

    public void setAntiLost(boolean z) {
        SharedPreferences.Editor edit = this.context.getSharedPreferences("bluetooth", 0).edit();
        edit.putBoolean("AntiLost", z);
        if (!edit.commit()) {
            Toast.makeText(this.context, R.string.save_fail, 0).show();
        }
    }

    public void setUserId(String str) {
        this.userId = str;
    }

    public void updateDeviceAddressList(String str, boolean z) {
        SharedPreferences sharedPreferences = this.context.getSharedPreferences("bluetooth", 0);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        ArrayList<String> splitList = splitList(sharedPreferences.getString("BlueToothDeviceAddressList", null));
        if (splitList != null) {
            if (z) {
                if (!splitList.contains(str)) {
                    splitList.add(str);
                }
            } else if (splitList.contains(str)) {
                splitList.remove(str);
            }
            str = joinList(splitList);
            if (str == null) {
                edit.remove("BlueToothDeviceAddressList");
            } else {
                edit.putString("BlueToothDeviceAddressList", str);
            }
            if (!edit.commit()) {
                Toast.makeText(this.context, R.string.save_fail, 0).show();
            }
        }
    }

    public void setPaired(boolean z) {
        this.paired = z;
    }

    public void setSessionKey(byte[] bArr) {
        this.sessionKey = bArr;
    }

    public void saveIdKey(byte[] bArr, String str) {
        SharedPreferences.Editor edit = this.context.getSharedPreferences("bluetooth", 0).edit();
        if (str == null) {
            str = getUserId();
        }
        if (bArr == null) {
            edit.remove("ID_Key" + str);
        } else {
            edit.putString("ID_Key" + str, toHexString(bArr));
        }
        if (!edit.commit()) {
            Toast.makeText(this.context, R.string.save_fail, 0).show();
        }
    }

    public void saveBleAddress(String str) {
        SharedPreferences.Editor edit = this.context.getSharedPreferences("bluetooth", 0).edit();
        if (str == null) {
            edit.remove("BleAddress");
        } else {
            edit.putString("BleAddress", str);
        }
        if (!edit.commit()) {
            Toast.makeText(this.context, R.string.save_fail, 0).show();
        }
    }

    public void setEnabled(boolean z) {
        this.enabled = z;
    }

    public void setAutoConnect(boolean z) {
        this.autoConnect = z;
    }

    public void savePasswordList(ArrayList<String> arrayList) {
        SharedPreferences.Editor edit = this.context.getSharedPreferences("bluetooth", 0).edit();
        String joinList = joinList(arrayList);
        if (arrayList == null || arrayList.size() == 0) {
            edit.remove("PasswordList");
        } else {
            edit.putString("PasswordList", joinList);
        }
        if (!edit.commit()) {
            Toast.makeText(this.context, R.string.save_fail, 0).show();
        }
    }

    public void saveRegisterType(int i, String str) {
        SharedPreferences.Editor edit = this.context.getSharedPreferences("bluetooth", 0).edit();
        if (str == null) {
            str = getUserId();
        }
        edit.putInt("RegisterType" + str, i);
        if (!edit.commit()) {
            Toast.makeText(this.context, R.string.save_fail, 0).show();
        }
    }

    public void setRegistered(boolean z) {
        this.registered = z;
    }

    public void setLoggedIn(boolean z) {
        this.loggedIn = z;
    }

    public void setVerified(Boolean bool) {
        this.verified = bool.booleanValue();
    }

    public void setLocked(boolean z) {
        this.locked = z;
    }

    public void setOpen(boolean z) {
        this.open = z;
    }

    public void setBusy(boolean z) {
        this.busy = z;
    }

    public void setUserLevel(int i) {
        this.userLevel = i;
    }

    public void setLockLevel(int i) {
        this.lockLevel = i;
    }

    public void setReservedFlag(boolean z) {
        this.reservedFlag = z;
    }

    public void setInBackground(boolean z) {
    }

    public void setRegisterChanged(boolean z) {
    }

    public void setReservedIndex(int i) {
    }

    public void setReservedCount(int i) {
    }

    public void setReservedValue(int i) {
    }

    public void saveUserPassword(String str, String str2) {
        SharedPreferences.Editor edit = this.context.getSharedPreferences("bluetooth", 0).edit();
        if (str2 == null) {
            str2 = getUserId();
        }
        if (str == null) {
            edit.remove("UserPassword" + str2);
        } else {
            edit.putString("UserPassword" + str2, str);
        }
        if (!edit.commit()) {
            Toast.makeText(this.context, R.string.save_fail, 0).show();
        }
    }

    public void saveUserType(int i, String str) {
        SharedPreferences.Editor edit = this.context.getSharedPreferences("bluetooth", 0).edit();
        if (str == null) {
            str = getUserId();
        }
        edit.putInt("UserType" + str, i);
        if (!edit.commit()) {
            Toast.makeText(this.context, R.string.save_fail, 0).show();
        }
    }

    public void reset() {
        this.paired = false;
        this.loggedIn = false;
        saveRegisterType(0, null);
        saveUserPassword(null, null);
        savePasswordList(null);
        updateDeviceAddressList(null, false);
        saveIdKey(null, null);
        saveUserType(0, null);
    }

    public String getUserId() {
        return this.userId;
    }

    public ArrayList<String> getDeviceAddressList() {
        return splitList(this.context.getSharedPreferences("bluetooth", 0).getString("BlueToothDeviceAddressList", null));
    }

    public byte[] getSessionKey() {
        return this.sessionKey;
    }

    public byte[] getIdKey(String str) {
        if (str == null) {
            str = getUserId();
        }
        str = this.context.getSharedPreferences("bluetooth", 0).getString("ID_Key" + str, null);
        if (str == null) {
            return null;
        }
        return hexToBytes(str);
    }

    public String getBleAddress() {
        return this.context.getSharedPreferences("bluetooth", 0).getString("BleAddress", null);
    }

    public ArrayList<String> getPasswordList() {
        return splitList(this.context.getSharedPreferences("bluetooth", 0).getString("PasswordList", null));
    }

    public int getRegisterType(String str) {
        SharedPreferences sharedPreferences = this.context.getSharedPreferences("bluetooth", 0);
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("RegisterType");
        if (str == null) {
            str = getUserId();
        }
        stringBuilder.append(str);
        return sharedPreferences.getInt(stringBuilder.toString(), 0);
    }

    public int getUserLevel() {
        return this.userLevel;
    }

    public int getLockLevel() {
        return this.lockLevel;
    }

    public String getUserPassword(String str) {
        SharedPreferences sharedPreferences = this.context.getSharedPreferences("bluetooth", 0);
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("UserPassword");
        if (str == null) {
            str = getUserId();
        }
        stringBuilder.append(str);
        return sharedPreferences.getString(stringBuilder.toString(), null);
    }

    public int getUserType(String str) {
        SharedPreferences sharedPreferences = this.context.getSharedPreferences("bluetooth", 0);
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("UserType");
        if (str == null) {
            str = getUserId();
        }
        stringBuilder.append(str);
        return sharedPreferences.getInt(stringBuilder.toString(), 0);
    }

    public boolean isAntiLost() {
        return this.context.getSharedPreferences("bluetooth", 0).getBoolean("AntiLost", false);
    }

    public boolean isPaired() {
        return this.paired;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public boolean isAutoConnect() {
        return this.autoConnect;
    }

    public boolean isRegistered() {
        return this.registered;
    }

    public boolean isLoggedIn() {
        return this.loggedIn;
    }

    public boolean isVerified() {
        return this.verified;
    }

    public boolean isLocked() {
        return this.locked;
    }

    public boolean isOpen() {
        return this.open;
    }

    public boolean isBusy() {
        return this.busy;
    }

    public boolean isReservedFlag() {
        return this.reservedFlag;
    }
}

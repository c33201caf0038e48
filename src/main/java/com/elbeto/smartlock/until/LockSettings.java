/*
 * Keeps the lock app's state in one shared LockSettings instance, part of it in memory only and
 * part of it in the "bluetooth" SharedPreferences file. withContext must run before any method
 * that reads or writes preferences, because they all use the stored context. Per-user entries are
 * keyed by a fixed prefix plus a user id, and a null id falls back to the id set through
 * setUserId. PacketUtils reads and replaces the two-byte session key kept here on every packet it
 * builds or accepts. Every write uses a synchronous commit and shows the save_fail toast when the
 * commit returns false.
 */
package com.elbeto.smartlock.until;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.yuwentong.smartlock.neutral.R;

import java.util.ArrayList;
import java.util.Arrays;

public class LockSettings {
    /**
     * Created eagerly, so getInstance never returns null, but its context stays null until
     * withContext is called.
     */
    private static LockSettings instance = new LockSettings();
    private boolean autoConnect;
    /**
     * Set by withContext and reused by every preference read and write, so a null context makes
     * those calls throw.
     */
    private Context context;
    private boolean enabled;
    private boolean locked;
    private boolean loggedIn;
    private int lockLevel;
    private boolean open;
    private boolean paired;
    private boolean registered;
    /**
     * Not persisted; PacketUtils treats null as two zero bytes and replaces it with the last
     * checksum it sent or accepted.
     */
    private byte[] sessionKey;
    private boolean verified;
    private boolean busy;
    private boolean reservedFlag;
    private String userId;
    private int userLevel;

    /**
     * Builds a comma-separated string, e.g. ["a","b"] gives "a,b"; a null or empty list gives null
     * so callers can remove the key. An element that itself holds a comma comes back as two
     * elements from splitList.
     */
    private String joinList(ArrayList<String> list) {
        String joined = null;
        if (!(list == null || list.size() == 0)) {
            StringBuilder stringBuilder = new StringBuilder();
            int i = 0;
            while (i < list.size()) {
                stringBuilder.append(list.get(i));
                if (i != list.size() - 1) {
                    stringBuilder.append(",");
                }
                i++;
            }
            joined = stringBuilder.toString();
        }
        return joined;
    }

    /**
     * Inverse of joinList; a missing value gives an empty list rather than null, while an empty
     * string gives a list holding one empty element.
     */
    private ArrayList<String> splitList(String joined) {
        if (joined == null) {
            return new ArrayList<>();
        }
        ArrayList<String> list = new ArrayList<>(5);
        list.addAll(Arrays.asList(joined.split(",")));
        return list;
    }

    /**
     * Writes two uppercase hex digits per byte with no separators, e.g. {0x0A, 0xFF} gives "0AFF";
     * the high nibble comes from value >>> 4 and the low nibble from value & 15.
     */
    private static String toHexString(byte[] data) {
        char[] digits = "0123456789ABCDEF".toCharArray();
        char[] chars = new char[(data.length * 2)];
        StringBuilder stringBuilder = new StringBuilder();
        int i = 0;
        while (i < data.length) {
            // Masking with 255 stops negative bytes from indexing outside the digit table.
            int value = data[i] & 255;
            int position = i * 2;
            chars[position] = digits[value >>> 4];
            chars[position + 1] = digits[value & 15];
            stringBuilder.append(chars[position]);
            stringBuilder.append(chars[position + 1]);
            i++;
        }
        return stringBuilder.toString();
    }

    /**
     * Reverses toHexString two characters at a time; with an odd length the last character is
     * dropped.
     */
    private static byte[] hexToBytes(String hex) {
        int length = hex.length() / 2;
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            try {
                bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, (i * 2) + 2), 16);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return bytes;
    }

    public static LockSettings getInstance() {
        return instance;
    }

    /**
     * Replaces the context on the one shared instance, so the latest caller's context serves every
     * later call.
     */
    public static LockSettings withContext(Context context) {
        instance.context = context;
        return instance;
    }

    /**
     * Unlike the other flags, this one is persisted, under "AntiLost", and isAntiLost reads it
     * back.
     */
    public void setAntiLost(boolean antiLost) {
        SharedPreferences.Editor edit = this.context.getSharedPreferences("bluetooth", Context.MODE_PRIVATE).edit();
        edit.putBoolean("AntiLost", antiLost);
        if (!edit.commit()) {
            Toast.makeText(this.context, R.string.save_fail, Toast.LENGTH_SHORT).show();
        }
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * Reads the stored list, changes it and writes it back, so the stored list never holds
     * duplicates.
     */
    public void updateDeviceAddressList(String address, boolean add) {
        SharedPreferences sharedPreferences = this.context.getSharedPreferences("bluetooth", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        ArrayList<String> addressList = splitList(sharedPreferences.getString("BlueToothDeviceAddressList", null));
        if (addressList != null) {
            if (add) {
                if (!addressList.contains(address)) {
                    addressList.add(address);
                }
            } else if (addressList.contains(address)) {
                addressList.remove(address);
            }
            String joined = joinList(addressList);
            // joinList returns null once the last address is removed, so the key is deleted rather
            // than stored as an empty string.
            if (joined == null) {
                edit.remove("BlueToothDeviceAddressList");
            } else {
                edit.putString("BlueToothDeviceAddressList", joined);
            }
            if (!edit.commit()) {
                Toast.makeText(this.context, R.string.save_fail, Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void setPaired(boolean paired) {
        this.paired = paired;
    }

    public void setSessionKey(byte[] sessionKey) {
        this.sessionKey = sessionKey;
    }

    /**
     * The key is stored as hex under "ID_Key" plus the user id. With no id passed and none set,
     * string concatenation uses the suffix "null".
     */
    public void saveIdKey(byte[] idKey, String userId) {
        SharedPreferences.Editor edit = this.context.getSharedPreferences("bluetooth", Context.MODE_PRIVATE).edit();
        if (userId == null) {
            userId = getUserId();
        }
        // A null key removes the entry, which is how reset clears it.
        if (idKey == null) {
            edit.remove("ID_Key" + userId);
        } else {
            edit.putString("ID_Key" + userId, toHexString(idKey));
        }
        if (!edit.commit()) {
            Toast.makeText(this.context, R.string.save_fail, Toast.LENGTH_SHORT).show();
        }
    }

    public void saveBleAddress(String address) {
        SharedPreferences.Editor edit = this.context.getSharedPreferences("bluetooth", Context.MODE_PRIVATE).edit();
        if (address == null) {
            edit.remove("BleAddress");
        } else {
            edit.putString("BleAddress", address);
        }
        if (!edit.commit()) {
            Toast.makeText(this.context, R.string.save_fail, Toast.LENGTH_SHORT).show();
        }
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setAutoConnect(boolean autoConnect) {
        this.autoConnect = autoConnect;
    }

    /**
     * A null or empty list removes "PasswordList"; otherwise the joined string is stored.
     */
    public void savePasswordList(ArrayList<String> passwords) {
        SharedPreferences.Editor edit = this.context.getSharedPreferences("bluetooth", Context.MODE_PRIVATE).edit();
        String joined = joinList(passwords);
        if (passwords == null || passwords.size() == 0) {
            edit.remove("PasswordList");
        } else {
            edit.putString("PasswordList", joined);
        }
        if (!edit.commit()) {
            Toast.makeText(this.context, R.string.save_fail, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Stored as an int under "RegisterType" plus the user id; getRegisterType reads it back with 0
     * as the default, the same value reset writes.
     */
    public void saveRegisterType(int registerType, String userId) {
        SharedPreferences.Editor edit = this.context.getSharedPreferences("bluetooth", Context.MODE_PRIVATE).edit();
        if (userId == null) {
            userId = getUserId();
        }
        edit.putInt("RegisterType" + userId, registerType);
        if (!edit.commit()) {
            Toast.makeText(this.context, R.string.save_fail, Toast.LENGTH_SHORT).show();
        }
    }

    public void setRegistered(boolean registered) {
        this.registered = registered;
    }

    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    public void setVerified(Boolean verified) {
        this.verified = verified;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    public void setUserLevel(int userLevel) {
        this.userLevel = userLevel;
    }

    public void setLockLevel(int lockLevel) {
        this.lockLevel = lockLevel;
    }

    public void setReservedFlag(boolean reservedFlag) {
        this.reservedFlag = reservedFlag;
    }

    public void setInBackground(boolean inBackground) {
    }

    public void setRegisterChanged(boolean registerChanged) {
    }

    public void setReservedIndex(int index) {
    }

    public void setReservedCount(int count) {
    }

    public void setReservedValue(int value) {
    }

    /**
     * A null password removes the per-user entry, so getUserPassword then returns null.
     */
    public void saveUserPassword(String password, String userId) {
        SharedPreferences.Editor edit = this.context.getSharedPreferences("bluetooth", Context.MODE_PRIVATE).edit();
        if (userId == null) {
            userId = getUserId();
        }
        if (password == null) {
            edit.remove("UserPassword" + userId);
        } else {
            edit.putString("UserPassword" + userId, password);
        }
        if (!edit.commit()) {
            Toast.makeText(this.context, R.string.save_fail, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Stored under "UserType" plus the user id; getUserType's default of 0 matches what reset
     * writes.
     */
    public void saveUserType(int userType, String userId) {
        SharedPreferences.Editor edit = this.context.getSharedPreferences("bluetooth", Context.MODE_PRIVATE).edit();
        if (userId == null) {
            userId = getUserId();
        }
        edit.putInt("UserType" + userId, userType);
        if (!edit.commit()) {
            Toast.makeText(this.context, R.string.save_fail, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Clears the pairing and login flags and the current user's persisted entries, all through the
     * null user-id fallback. The BLE address, the anti-lost flag and the session key are left as
     * they are.
     */
    public void reset() {
        this.paired = false;
        this.loggedIn = false;
        saveRegisterType(0, null);
        saveUserPassword(null, null);
        savePasswordList(null);
        // With a null address and add false, this reads and writes the address list again without
        // removing anything from it.
        updateDeviceAddressList(null, false);
        saveIdKey(null, null);
        saveUserType(0, null);
    }

    public String getUserId() {
        return this.userId;
    }

    public ArrayList<String> getDeviceAddressList() {
        // Always returns a list, empty when nothing is stored, never null.
        return splitList(this.context.getSharedPreferences("bluetooth", Context.MODE_PRIVATE).getString("BlueToothDeviceAddressList", null));
    }

    public byte[] getSessionKey() {
        return this.sessionKey;
    }

    /**
     * Returns null when nothing is stored for the user; otherwise decodes the hex written by
     * saveIdKey.
     */
    public byte[] getIdKey(String userId) {
        if (userId == null) {
            userId = getUserId();
        }
        String hex = this.context.getSharedPreferences("bluetooth", Context.MODE_PRIVATE).getString("ID_Key" + userId, null);
        if (hex == null) {
            return null;
        }
        return hexToBytes(hex);
    }

    public String getBleAddress() {
        return this.context.getSharedPreferences("bluetooth", Context.MODE_PRIVATE).getString("BleAddress", null);
    }

    public ArrayList<String> getPasswordList() {
        return splitList(this.context.getSharedPreferences("bluetooth", Context.MODE_PRIVATE).getString("PasswordList", null));
    }

    /**
     * The key is the "RegisterType" prefix plus the resolved user id; a missing entry reads as 0.
     */
    public int getRegisterType(String userId) {
        SharedPreferences sharedPreferences = this.context.getSharedPreferences("bluetooth", Context.MODE_PRIVATE);
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("RegisterType");
        if (userId == null) {
            userId = getUserId();
        }
        stringBuilder.append(userId);
        return sharedPreferences.getInt(stringBuilder.toString(), 0);
    }

    public int getUserLevel() {
        return this.userLevel;
    }

    public int getLockLevel() {
        return this.lockLevel;
    }

    /**
     * Builds the "UserPassword" key the same way saveUserPassword does, so both resolve a null id
     * to the current user.
     */
    public String getUserPassword(String userId) {
        SharedPreferences sharedPreferences = this.context.getSharedPreferences("bluetooth", Context.MODE_PRIVATE);
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("UserPassword");
        if (userId == null) {
            userId = getUserId();
        }
        stringBuilder.append(userId);
        return sharedPreferences.getString(stringBuilder.toString(), null);
    }

    public int getUserType(String userId) {
        SharedPreferences sharedPreferences = this.context.getSharedPreferences("bluetooth", Context.MODE_PRIVATE);
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("UserType");
        if (userId == null) {
            userId = getUserId();
        }
        stringBuilder.append(userId);
        return sharedPreferences.getInt(stringBuilder.toString(), 0);
    }

    public boolean isAntiLost() {
        return this.context.getSharedPreferences("bluetooth", Context.MODE_PRIVATE).getBoolean("AntiLost", false);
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

/*
 * Stand-in for the Bluetooth LE door lock: no lock exists here. It plays the lock's side of the
 * protocol for the app under Robolectric. It takes each frame the app writes (FA len type
 * payload r1 r2 c1 c2), checks it against its own session key, and answers from its own state
 * with fully framed replies that echo the command type and carry the key chain on.
 */
package com.elbeto.smartlock.stub;

import com.github.snksoft.crc.CRC;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;

public class StandInLock {

    /** How many entries each list holds; the admin counts as one of the users. */
    public static final int USER_CAPACITY = 10;
    public static final int PASSWORD_CAPACITY = 20;
    public static final int CARD_CAPACITY = 20;
    public static final int FINGERPRINT_CAPACITY = 10;

    // Reply status bytes, as the screens read them.
    private static final int OK = 0x01, FAIL = 0x02, LIST = 0x03, CERTIFIED = 0x09;
    private static final int STORED = 0x0D, CAPTURED = 0x0C, ENROL_FAIL = 0x0F, STARTED = 0x10;
    private static final int NAME_EXISTS = 0x07, FULL = 0x08, CODE_EXISTS = 0x16;
    private static final int NOT_ALLOWED = 0x17, WRONG_STATE = 0x14, BLURRY = 0x18;
    private static final int CLOSED = 1, OPEN = 2;
    private static final int UNLOCK_BLUETOOTH = 6;

    private static final Charset GB2312 = Charset.forName("GB2312");

    /** One entry of a list: users, passwords, ID cards or fingerprints. A null name is nameless. */
    private static final class Entry {
        final int id;
        String name;
        String code;
        boolean enabled = true;

        Entry(int id, String name, String code) {
            this.id = id;
            this.name = name;
            this.code = code;
        }
    }

    private final String firstName;
    private final String firstAdminCode;
    private final Random random;

    private String name;
    private final List<Entry> users = new ArrayList<>();
    private final List<Entry> passwords = new ArrayList<>();
    private final List<Entry> cards = new ArrayList<>();
    private final List<Entry> fingerprints = new ArrayList<>();
    /** Unlock records, each the 13-byte record payload: name 8, time 4 LE, flags. */
    private final List<byte[]> records = new ArrayList<>();

    private int lockState = CLOSED;
    private int battery = 80;
    private int userLevel = 3;
    private int lockLevel = 0;
    private boolean hasFingerprints = true, hasPasswords = true, hasIdCards = true;
    private boolean blurryFinger, readerAsleep;

    private byte[] key = {0, 0};
    /** The user certified on this link, or null; and the time word sent at certification. */
    private Entry session;
    private int sessionTime;

    public StandInLock(String name, String adminCode) {
        if (name == null || name.isEmpty()) {
            throw new IllegalArgumentException("name is empty");
        }
        if (adminCode == null || !adminCode.matches("\\d{6}")) {
            throw new IllegalArgumentException("adminCode must be six digits");
        }
        this.firstName = name;
        this.firstAdminCode = adminCode;
        this.random = new Random(seed("frames"));
        restoreFirstState();
    }

    // ---- state shaping and read access ----

    public synchronized String getName() {
        return name;
    }

    /** A 31-byte scan record: flags, manufacturer data F0 FF (at index 5 and 6), local name. */
    public synchronized byte[] advertisement() {
        byte[] record = new byte[31];
        byte[] head = {0x02, 0x01, 0x06, 0x03, (byte) 0xFF, (byte) 0xF0, (byte) 0xFF};
        System.arraycopy(head, 0, record, 0, head.length);
        String shown = name;
        byte[] nameBytes = shown.getBytes(StandardCharsets.UTF_8);
        while (nameBytes.length > record.length - 9) {
            shown = shown.substring(0, shown.length() - 1);
            nameBytes = shown.getBytes(StandardCharsets.UTF_8);
        }
        record[7] = (byte) (nameBytes.length + 1);
        record[8] = 0x09;
        System.arraycopy(nameBytes, 0, record, 9, nameBytes.length);
        return record;
    }

    public synchronized void setParameters(int userLevel, int lockLevel, boolean fingerprints,
                                           boolean passwords, boolean idCards) {
        this.userLevel = userLevel;
        this.lockLevel = lockLevel;
        this.hasFingerprints = fingerprints;
        this.hasPasswords = passwords;
        this.hasIdCards = idCards;
    }

    /** The lock's state changing by itself: 1 closed, 2 open. */
    public synchronized void setLockState(int state) {
        this.lockState = state;
    }

    public synchronized void setBattery(int battery) {
        this.battery = battery;
    }

    /** The finger on the reader is smudged: an enrol's first capture comes out blurry. */
    public synchronized void setBlurryFinger(boolean blurry) {
        this.blurryFinger = blurry;
    }

    /** The fingerprint reader is asleep: an enrol gets no answer at all. */
    public synchronized void setReaderAsleep(boolean asleep) {
        this.readerAsleep = asleep;
    }

    public synchronized int getLockState() {
        return lockState;
    }

    /** The admin code changed at the lock's own keypad; the admin's id key changes with it. */
    public synchronized void setAdminCode(String adminCode) {
        users.get(0).code = adminCode;
    }

    // The lock's own keypad: entries made, changed or removed there. A list is named users,
    // passwords, cards or fingerprints.

    /** Enrols an entry at the keypad under the lowest free id, which it returns. */
    public synchronized int keypadAdd(String list, String entryName, String code) {
        return insert(entries(list), entryName, code).id;
    }

    /** Names the entry and sets its code anew at the keypad. */
    public synchronized void keypadSet(String list, int id, String entryName, String code) {
        Entry entry = byId(entries(list), (byte) id);
        entry.name = entryName;
        entry.code = code;
    }

    public synchronized void keypadRemove(String list, int id) {
        entries(list).remove(byId(entries(list), (byte) id));
    }

    /** The entry's code, as its owner knows it. */
    public synchronized String codeOf(String list, int id) {
        return byId(entries(list), (byte) id).code;
    }

    public synchronized boolean isEnabled(String list, int id) {
        return byId(entries(list), (byte) id).enabled;
    }

    private List<Entry> entries(String list) {
        switch (list) {
            case "users":
                return users;
            case "passwords":
                return passwords;
            case "cards":
                return cards;
            case "fingerprints":
                return fingerprints;
            default:
                throw new IllegalArgumentException(list);
        }
    }

    public synchronized String getAdminCode() {
        return users.get(0).code;
    }

    /** Names in id order; a nameless entry gives "". The admin comes first. */
    public synchronized List<String> userNames() {
        return names(users);
    }

    public synchronized List<String> passwordNames() {
        return names(passwords);
    }

    public synchronized List<String> cardNames() {
        return names(cards);
    }

    public synchronized List<String> fingerprintNames() {
        return names(fingerprints);
    }

    public synchronized int recordCount() {
        return records.size();
    }

    /** The five dynamic passwords the 0x0C reply carries, six digits each as the app shows them. */
    public synchronized List<String> dynamicPasswords() {
        List<String> list = new ArrayList<>();
        for (int value : dynamicValues()) {
            list.add(String.format("%06d", value));
        }
        return list;
    }

    // ---- the protocol ----

    /**
     * Takes one frame the app wrote and returns the reply frames, in order. A frame that is not
     * well formed or fails the key check is dropped: the list is empty and the key is unchanged.
     */
    public synchronized List<byte[]> receive(byte[] frame) {
        if (frame == null || frame.length < 7 || frame[0] != (byte) 0xFA
                || (frame[1] & 0xFF) != frame.length) {
            return Collections.emptyList();
        }
        int type = frame[2] & 0xFF;
        // The app resets its key before certifying, so a certification frame is checked with 00 00.
        byte[] expectedKey = (type == 0 || type == 1) ? new byte[]{0, 0} : key;
        byte[] check = frame.clone();
        check[check.length - 2] = expectedKey[0];
        check[check.length - 1] = expectedKey[1];
        byte[] crc = crc(check);
        if (crc[0] != frame[frame.length - 2] || crc[1] != frame[frame.length - 1]) {
            return Collections.emptyList();
        }
        key = new byte[]{frame[frame.length - 2], frame[frame.length - 1]};
        byte[] payload = Arrays.copyOfRange(frame, 3, frame.length - 4);
        List<byte[]> frames = new ArrayList<>();
        for (byte[] answer : answer(type, payload)) {
            frames.add(frame(type, answer));
        }
        return frames;
    }

    private List<byte[]> answer(int type, byte[] p) {
        if (type == 0) {
            return certifyByCode(p);
        }
        if (type == 1) {
            return certifyByKey(p);
        }
        if (session == null) {
            return one(FAIL);
        }
        switch (type) {
            case 0x08:
                return unlock();
            case 0x13:
                return lock();
            case 0x14:
                return one(OK, lockState);
            case 0x11:
                return one(OK, userLevel, lockLevel, 0, 0, 0, parameterFlags());
            case 0x0C:
                return List.of(dynamicPayload());
            default:
                break;
        }
        // Everything else manages the lock and is for the admin only.
        if (session.id != 0 || !users.contains(session)) {
            return one(FAIL);
        }
        switch (type) {
            case 0x0A:
                return rename(p);
            case 0x0F:
                return changeAdminCode(p);
            case 0x10: {
                restoreFirstState();
                return one(OK);
            }
            case 0x09:
                return recordList();
            // users
            case 0x04:
                return list(users, true, false);
            case 0x02:
                return addUser(p);
            case 0x03:
                return delete(users, p, true);
            case 0x12:
                return enable(users, p, true);
            // passwords
            case 0x15:
                return list(passwords, true, true);
            case 0x16:
                return addPassword(p);
            case 0x18:
                return renameEntry(passwords, p);
            case 0x17:
                return delete(passwords, p, false);
            case 0x1D:
                return enable(passwords, p, false);
            case 0x1F:
                return changePasswordCode(p);
            // fingerprints
            case 0x05:
                return list(fingerprints, false, false);
            case 0x06:
                return enrol(fingerprints, FINGERPRINT_CAPACITY, hasFingerprints, userLevel, p);
            case 0x0D:
                return renameEntry(fingerprints, p);
            case 0x07:
                return delete(fingerprints, p, false);
            case 0x0B:
                return enable(fingerprints, p, false);
            // ID cards
            case 0x19:
                return list(cards, false, false);
            case 0x1A:
                return enrol(cards, CARD_CAPACITY, hasIdCards, 0, p);
            case 0x1C:
                return renameEntry(cards, p);
            case 0x1B:
                return delete(cards, p, false);
            case 0x1E:
                return enable(cards, p, false);
            default:
                return one(FAIL);
        }
    }

    /** Type 0: code 3 bytes LE, time 4 bytes LE. Answers 09 idKey1 idKey2 userType battery. */
    private List<byte[]> certifyByCode(byte[] p) {
        session = null;
        if (p.length < 7) {
            return one(FAIL);
        }
        String code = String.format("%06d", le(p, 0, 3));
        for (Entry user : users) {
            if (user.enabled && code.equals(user.code)) {
                session = user;
                sessionTime = le(p, 3, 4);
                byte[] idKey = idKey(user);
                return one(CERTIFIED, idKey[0], idKey[1], user.id == 0 ? 1 : 3, battery);
            }
        }
        return one(FAIL);
    }

    /** Type 1: userType, idKey 2, time 4. Answers 01 battery for an id key this lock issued. */
    private List<byte[]> certifyByKey(byte[] p) {
        session = null;
        if (p.length < 7) {
            return one(FAIL);
        }
        for (Entry user : users) {
            byte[] idKey = idKey(user);
            if (user.enabled && idKey[0] == p[1] && idKey[1] == p[2]) {
                session = user;
                sessionTime = le(p, 3, 4);
                return one(OK, battery);
            }
        }
        return one(FAIL);
    }

    private List<byte[]> unlock() {
        if (lockState != CLOSED) {
            return one(WRONG_STATE);
        }
        lockState = OPEN;
        byte[] record = new byte[13];
        System.arraycopy(nameField(session.name), 0, record, 0, 8);
        int time = sessionTime != 0 ? sessionTime : packedNow();
        for (int i = 0; i < 4; i++) {
            record[8 + i] = (byte) (time >> (8 * i));
        }
        record[12] = (byte) ((session.id == 0 ? 0x40 : 0) | (UNLOCK_BLUETOOTH << 3));
        records.add(record);
        return one(OK, battery, lockState);
    }

    private List<byte[]> lock() {
        if (lockState != OPEN) {
            return one(WRONG_STATE);
        }
        lockState = CLOSED;
        return one(OK, battery, lockState);
    }

    private int parameterFlags() {
        return (hasFingerprints ? 0x80 : 0) | (hasPasswords ? 0x40 : 0) | (hasIdCards ? 0x20 : 0);
    }

    /** 0x0C: five 20-bit values as (low, middle) pairs, then their top nibbles in 3 bytes. */
    private byte[] dynamicPayload() {
        int[] values = dynamicValues();
        byte[] out = new byte[13];
        for (int i = 0; i < 5; i++) {
            out[2 * i] = (byte) values[i];
            out[2 * i + 1] = (byte) (values[i] >> 8);
            int nibble = (values[i] >> 16) & 0x0F;
            out[10 + i / 2] |= (byte) (i % 2 == 0 ? nibble : nibble << 4);
        }
        return out;
    }

    private int[] dynamicValues() {
        Random r = new Random(seed("dynamic" + name + getAdminCode()));
        int[] values = new int[5];
        for (int i = 0; i < 5; i++) {
            values[i] = r.nextInt(1000000);
        }
        return values;
    }

    /** 0x0A: the name as UTF-8 in a 13-byte field padded with 0; the app allows 12 bytes. */
    private List<byte[]> rename(byte[] p) {
        int end = 0;
        while (end < p.length && p[end] != 0) {
            end++;
        }
        if (end == 0 || end > 12) {
            return one(FAIL);
        }
        name = new String(p, 0, end, StandardCharsets.UTF_8);
        return one(OK);
    }

    /** 0x0F: code 3 bytes LE. Answers 01 and the admin's new id key. */
    private List<byte[]> changeAdminCode(byte[] p) {
        if (p.length < 3 || le(p, 0, 3) > 999999) {
            return one(FAIL);
        }
        String code = String.format("%06d", le(p, 0, 3));
        if (find(users, code, false) != null && !code.equals(getAdminCode())) {
            return one(FAIL);
        }
        Entry admin = users.get(0);
        admin.code = code;
        byte[] idKey = idKey(admin);
        return one(OK, idKey[0], idKey[1]);
    }

    /** 9: 03 countLo countHi, then one frame per record (name 8, time 4 LE, flags). */
    private List<byte[]> recordList() {
        List<byte[]> out = new ArrayList<>();
        out.add(bytes(LIST, records.size(), records.size() >> 8));
        for (byte[] record : records) {
            out.add(record.clone());
        }
        return out;
    }

    /**
     * Lists: 03 count, then one frame per entry. Users and passwords: name 8, code 3 LE, id,
     * flags; fingerprints and cards: name 8, id, flags. Flags: bit 7 enabled, bit 6 nameless;
     * passwords add the digit count - 1 in bits 3-5 and code bits 24-26 in bits 0-2.
     */
    private List<byte[]> list(List<Entry> entries, boolean withCode, boolean isPassword) {
        List<byte[]> out = new ArrayList<>();
        out.add(bytes(LIST, entries.size()));
        for (Entry e : entries) {
            int flags = (e.enabled ? 0x80 : 0) | (e.name == null ? 0x40 : 0);
            byte[] frame = new byte[withCode ? 13 : 10];
            System.arraycopy(nameField(e.name), 0, frame, 0, 8);
            int at = 8;
            if (withCode) {
                int value = Integer.parseInt(e.code);
                frame[8] = (byte) value;
                frame[9] = (byte) (value >> 8);
                frame[10] = (byte) (value >> 16);
                at = 11;
                if (isPassword) {
                    flags |= ((e.code.length() - 1) & 7) << 3 | ((value >> 24) & 7);
                }
            }
            frame[at] = (byte) e.id;
            frame[at + 1] = (byte) flags;
            out.add(frame);
        }
        return out;
    }

    /** 2: name 8, code 3 LE. Answers 01 id, or 02, 07 name exists, 16 code exists, 08 full. */
    private List<byte[]> addUser(byte[] p) {
        if (p.length < 11 || le(p, 8, 3) > 999999) {
            return one(FAIL);
        }
        return add(users, USER_CAPACITY, readName(p, 0), String.format("%06d", le(p, 8, 3)));
    }

    /** 22: name 8, code 4 LE, flags (digits - 1 in bits 3-5). Answers as adding a user. */
    private List<byte[]> addPassword(byte[] p) {
        String code = passwordCode(p, 8);
        if (p.length < 13 || code == null) {
            return one(FAIL);
        }
        return add(passwords, PASSWORD_CAPACITY, readName(p, 0), code);
    }

    private List<byte[]> add(List<Entry> entries, int capacity, String entryName, String code) {
        if (entryName == null) {
            return one(FAIL);
        }
        if (entries.size() >= capacity) {
            return one(FULL);
        }
        if (find(entries, entryName, true) != null) {
            return one(NAME_EXISTS);
        }
        if (find(entries, code, false) != null) {
            return one(CODE_EXISTS);
        }
        Entry e = insert(entries, entryName, code);
        return one(OK, e.id);
    }

    /** 31: id, code 4 LE, flags. Answers 01, 02 unknown id or bad code, 17 code taken. */
    private List<byte[]> changePasswordCode(byte[] p) {
        String code = passwordCode(p, 1);
        Entry e = p.length < 6 ? null : byId(passwords, p[0]);
        if (e == null || code == null) {
            return one(FAIL);
        }
        Entry holder = find(passwords, code, false);
        if (holder != null && holder != e) {
            return one(NOT_ALLOWED);
        }
        e.code = code;
        return one(OK);
    }

    /**
     * Fingerprint enrol (6) and ID card add (0x1A): name 8. Answers 10 started, then for
     * fingerprints one 0C per capture the user level asks for, then 0D id (10 then 18 when the
     * finger is blurry, nothing while the reader is asleep); or a single 0F (no reader), 02 (empty
     * name), 07 name exists, 08 full.
     */
    private List<byte[]> enrol(List<Entry> entries, int capacity, boolean hasReader, int captures,
                               byte[] p) {
        String entryName = p.length < 8 ? null : readName(p, 0);
        if (!hasReader) {
            return one(ENROL_FAIL);
        }
        if (entryName == null) {
            return one(FAIL);
        }
        if (entries.size() >= capacity) {
            return one(FULL);
        }
        if (find(entries, entryName, true) != null) {
            return one(NAME_EXISTS);
        }
        if (readerAsleep && entries == fingerprints) {
            return List.of();
        }
        if (blurryFinger && entries == fingerprints) {
            return List.of(bytes(STARTED), bytes(BLURRY));
        }
        Entry e = insert(entries, entryName, null);
        List<byte[]> out = new ArrayList<>();
        out.add(bytes(STARTED));
        for (int i = 0; i < captures; i++) {
            out.add(bytes(CAPTURED));
        }
        out.add(bytes(STORED, e.id));
        return out;
    }

    /** Rename (24, 13, 0x1C): id, name 8. Answers 01, 02 unknown id or empty name, 17 name taken. */
    private List<byte[]> renameEntry(List<Entry> entries, byte[] p) {
        Entry e = p.length < 9 ? null : byId(entries, p[0]);
        String entryName = e == null ? null : readName(p, 1);
        if (entryName == null) {
            return one(FAIL);
        }
        Entry holder = find(entries, entryName, true);
        if (holder != null && holder != e) {
            return one(NOT_ALLOWED);
        }
        e.name = entryName;
        return one(OK);
    }

    /** Delete (3, 23, 7, 0x1B): id. Answers 01, or 02 for an unknown id or the admin. */
    private List<byte[]> delete(List<Entry> entries, byte[] p, boolean keepAdmin) {
        Entry e = p.length < 1 ? null : byId(entries, p[0]);
        if (e == null || (keepAdmin && e.id == 0)) {
            return one(FAIL);
        }
        entries.remove(e);
        return one(OK);
    }

    /** Enable switch (18, 29, 11, 0x1E): id, 1 on / 0 off. Answers 01, or 02 as delete does. */
    private List<byte[]> enable(List<Entry> entries, byte[] p, boolean keepAdmin) {
        Entry e = p.length < 2 ? null : byId(entries, p[0]);
        if (e == null || (keepAdmin && e.id == 0)) {
            return one(FAIL);
        }
        e.enabled = p[1] != 0;
        return one(OK);
    }

    // ---- helpers ----

    private void restoreFirstState() {
        name = firstName;
        users.clear();
        passwords.clear();
        cards.clear();
        fingerprints.clear();
        records.clear();
        session = null;
        sessionTime = 0;
        Random r = new Random(seed("keypad"));
        users.add(new Entry(0, "admin", firstAdminCode));
        String userCode;
        do {
            userCode = String.format("%06d", r.nextInt(1000000));
        } while (userCode.equals(firstAdminCode));
        users.add(new Entry(1, null, userCode));
        passwords.add(new Entry(1, null, String.format("%06d", r.nextInt(1000000))));
        cards.add(new Entry(1, null, null));
        fingerprints.add(new Entry(1, null, null));
    }

    private long seed(String salt) {
        return ((long) (firstName + "/" + firstAdminCode).hashCode() << 32) ^ salt.hashCode();
    }

    /** The id key the lock derives for a user: CRC-16 over its secret, the id and the code. */
    private byte[] idKey(Entry user) {
        byte[] secret = (firstName + "/" + firstAdminCode + "/" + user.id + "/" + user.code)
                .getBytes(StandardCharsets.UTF_8);
        int k = (int) CRC.calculateCRC(CRC.Parameters.CCITT, secret) & 0xFFFF;
        if (k == 0) {
            k = 1;
        }
        return new byte[]{(byte) (k >> 8), (byte) k};
    }

    /** Inserts an enabled entry with the lowest free id from 1, keeping the list in id order. */
    private static Entry insert(List<Entry> entries, String entryName, String code) {
        int id = 1;
        int at = 0;
        for (Entry e : entries) {
            if (e.id < id) {
                at++;
            } else if (e.id == id) {
                id++;
                at++;
            } else {
                break;
            }
        }
        Entry e = new Entry(id, entryName, code);
        entries.add(at, e);
        return e;
    }

    private static Entry byId(List<Entry> entries, byte id) {
        for (Entry e : entries) {
            if ((byte) e.id == id) {
                return e;
            }
        }
        return null;
    }

    /** The entry with that name (byName) or that code, or null. */
    private static Entry find(List<Entry> entries, String value, boolean byName) {
        for (Entry e : entries) {
            if (value.equals(byName ? e.name : e.code)) {
                return e;
            }
        }
        return null;
    }

    private static List<String> names(List<Entry> entries) {
        List<String> out = new ArrayList<>();
        for (Entry e : entries) {
            out.add(e.name == null ? "" : e.name);
        }
        return out;
    }

    /** A GB2312 name from an 8-byte field ending at the first 0; null when empty. */
    private static String readName(byte[] p, int from) {
        int end = from;
        while (end < from + 8 && end < p.length && p[end] != 0) {
            end++;
        }
        return end == from ? null : new String(p, from, end - from, GB2312);
    }

    /** A name as an 8-byte GB2312 field padded with 0; all zero for a nameless entry. */
    private static byte[] nameField(String entryName) {
        byte[] field = new byte[8];
        if (entryName != null) {
            byte[] b = entryName.getBytes(GB2312);
            System.arraycopy(b, 0, field, 0, Math.min(8, b.length));
        }
        return field;
    }

    /** A password code from code 4 LE + flags at p[from]; the digit count keeps leading zeros. */
    private static String passwordCode(byte[] p, int from) {
        if (p.length < from + 5) {
            return null;
        }
        int value = le(p, from, 4);
        int digits = ((p[from + 4] >> 3) & 7) + 1;
        String code = String.format("%0" + digits + "d", value);
        return value < 0 || code.length() > 8 ? null : code;
    }

    private static int le(byte[] p, int from, int count) {
        int v = 0;
        for (int i = 0; i < count; i++) {
            v |= (p[from + i] & 0xFF) << (8 * i);
        }
        return v;
    }

    /** The current time packed as sendTimeSync packs it, in GMT+8. */
    private static int packedNow() {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT+8:00"));
        return (c.get(Calendar.YEAR) - 2000) << 26 | (c.get(Calendar.MONTH) + 1) << 22
                | c.get(Calendar.DATE) << 17 | c.get(Calendar.HOUR_OF_DAY) << 12
                | c.get(Calendar.MINUTE) << 6 | c.get(Calendar.SECOND);
    }

    private static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            out[i] = (byte) values[i];
        }
        return out;
    }

    private static List<byte[]> one(int... values) {
        return List.of(bytes(values));
    }

    private static byte[] crc(byte[] data) {
        int c = (int) CRC.calculateCRC(CRC.Parameters.CCITT, data);
        return new byte[]{(byte) (c >> 8), (byte) c};
    }

    /** FA len type payload r1 r2 c1 c2; c is the CRC with the key in place of c, then the key. */
    private byte[] frame(int type, byte[] payload) {
        byte[] f = new byte[payload.length + 7];
        f[0] = (byte) 0xFA;
        f[1] = (byte) f.length;
        f[2] = (byte) type;
        System.arraycopy(payload, 0, f, 3, payload.length);
        f[f.length - 4] = (byte) random.nextInt(256);
        f[f.length - 3] = (byte) random.nextInt(256);
        f[f.length - 2] = key[0];
        f[f.length - 1] = key[1];
        byte[] c = crc(f);
        f[f.length - 2] = c[0];
        f[f.length - 1] = c[1];
        key = c;
        return f;
    }
}

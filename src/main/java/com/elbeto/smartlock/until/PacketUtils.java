/*
 * Builds and checks framed packets and wraps a few Android UI helpers. buildPacket frames a
 * command as header -6, length, type, payload, two random bytes and a CRC-CCITT checksum.
 * parseResponse checks a reply against the same layout. Both fold the session key kept in
 * LockSettings into the checksum and then replace it with that checksum, so each packet's checksum
 * keys the next one. The dialog and toast helpers each keep a single static instance, which they
 * reuse or replace.
 */
package com.elbeto.smartlock.until;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Looper;
import android.widget.Toast;

import com.yuwentong.smartlock.neutral.R;

import java.util.Random;

import com.github.snksoft.crc.CRC;

public class PacketUtils {
    private static Toast toast;
    private static AlertDialog alertDialog;
    private static ProgressDialog progressDialog;

    /**
     * Copies data into a new array one byte longer, with value as the last byte.
     */
    public static byte[] appendByte(byte[] data, byte value) {
        byte[] result = new byte[(data.length + 1)];
        if (data.length > 0) {
            System.arraycopy(data, 0, result, 0, data.length);
        }
        result[data.length] = value;
        return result;
    }

    public static byte[] concat(byte[] first, byte[] second) {
        byte[] result = new byte[(first.length + second.length)];
        if (first.length > 0) {
            System.arraycopy(first, 0, result, 0, first.length);
        }
        if (second.length > 0) {
            System.arraycopy(second, 0, result, first.length, second.length);
        }
        return result;
    }

    /**
     * The result is first.length + paddedLength bytes long, and second must be no longer than
     * paddedLength or the copy throws; bytes after second stay zero.
     */
    public static byte[] concatPadded(byte[] first, byte[] second, int paddedLength) {
        byte[] result = new byte[(first.length + paddedLength)];
        if (first.length > 0) {
            System.arraycopy(first, 0, result, 0, first.length);
        }
        if (second.length > 0) {
            System.arraycopy(second, 0, result, first.length, second.length);
        }
        for (int length = first.length + second.length; length < paddedLength - second.length; length++) {
            result[length] = 0;
        }
        return result;
    }

    /**
     * Unlike LockSettings' encoder, this puts a space between bytes, e.g. {0x01, 0xAB} gives "01
     * AB"; used for log output.
     */
    public static String toHex(byte[] data) {
        int i = 0;
        char[] digits = "0123456789ABCDEF".toCharArray();
        char[] chars = new char[(data.length * 2)];
        StringBuilder stringBuilder = new StringBuilder();
        while (i < data.length) {
            int value = data[i] & 255;
            int position = i * 2;
            chars[position] = digits[value >>> 4];
            chars[position + 1] = digits[value & 15];
            stringBuilder.append(chars[position]);
            stringBuilder.append(chars[position + 1]);
            if (i != data.length - 1) {
                stringBuilder.append(' ');
            }
            i++;
        }
        return stringBuilder.toString();
    }

    public static void dismissAlertDialog() {
        if (alertDialog != null) {
            alertDialog.cancel();
            alertDialog = null;
        }
    }

    /**
     * The reference is cleared only when the dialog is showing and cancel succeeds, so a dialog
     * that is not showing is kept for reuse.
     */
    public static void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                progressDialog.cancel();
                progressDialog = null;
            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns false at once when the lengths differ, otherwise compares byte by byte.
     */
    public static boolean arraysEqual(byte[] first, byte[] second) {
        if (first.length != second.length) {
            return false;
        }
        int index = 0;
        int length = Math.min(first.length, second.length);
        while (index < length) {
            if (first[index] != second[index]) {
                return false;
            }
            index++;
        }
        return true;
    }

    /**
     * Runs CRC-CCITT from the snksoft CRC library and keeps the low 16 bits, high byte first; a
     * result of 0x1234 gives {0x12, 0x34}.
     */
    private static byte[] checksum(byte[] data) {
        int crc = (int) CRC.calculateCRC(CRC.Parameters.CCITT, data);
        byte[] result = new byte[2];
        result[1] = (byte) crc;
        result[0] = (byte) (crc >> 8);
        return result;
    }

    /**
     * Reads index 0, so an empty array throws.
     */
    private static boolean hasHeader(byte[] data, byte header) {
        return data[0] == header;
    }

    public static byte[] buildPacket(byte type, byte[] payload) {
        byte[] randomTwoBytes = randomTwoBytes();
        byte[] sessionKey = LockSettings.getInstance().getSessionKey();
        if (sessionKey == null) {
            sessionKey = new byte[]{0, 0};
        }
        // The length byte counts the whole packet: three leading bytes, the payload, two random
        // bytes and the session key's length, which equals the two checksum bytes that take its
        // place. A four-byte payload gives 11. A total above 127 wraps negative when cast.
        byte length = (byte) ((payload.length + 3) + (randomTwoBytes.length + sessionKey.length));
        // The checksum covers header, length, command, payload and random bytes followed by the session key
        byte[] checksum = checksum(concat(concat(concat(appendByte(appendByte(appendByte(new byte[0], (byte) -6), length), type), payload), randomTwoBytes), sessionKey));
        byte[] packet = concat(concat(concat(appendByte(appendByte(appendByte(new byte[0], (byte) -6), length), type), payload), randomTwoBytes), checksum);
        printLog("packet:" + toHex(packet));
        // The checksum just sent becomes the session key, so the reply's checksum must be computed
        // from it.
        LockSettings.getInstance().setSessionKey(checksum);
        return packet;
    }

    /**
     * Prints at once on the main thread; from any other thread it posts the print to the handler
     * from AppHandlers.getHandler().
     */
    public static void printLog(final String message) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            System.out.println("print:" + message);
        } else {
            AppHandlers.getHandler().post(new Runnable() {
                public void run() {
                    System.out.println("print:" + message);
                }
            });
        }
    }

    /**
     * Seeds a new Random from the current millisecond, so calls within the same millisecond give
     * the same value. nextInt(65535) yields 0 to 65534, stored high byte first.
     */
    public static byte[] randomTwoBytes() {
        int random = new Random(System.currentTimeMillis()).nextInt(65535);
        byte[] bytes = new byte[2];
        bytes[1] = (byte) random;
        bytes[0] = (byte) (random >> 8);
        return bytes;
    }

    public static byte randomByte() {
        // Uses the same per-call seeding as randomTwoBytes; values range from 0 to 254 before the
        // cast to byte.
        return (byte) new Random(System.currentTimeMillis()).nextInt(255);
    }

    /**
     * Stores the dialog in the static field so dismissAlertDialog can cancel it later; tapping
     * outside or the confirm button also closes it.
     */
    public static void showAlertDialog(Context context, String title) {
        Resources resources = context.getResources();
        alertDialog = new AlertDialog.Builder(context).setTitle(title).setNegativeButton(resources.getString(R.string.confirmButton), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).create();
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
    }

    public static void showProgressDialog(Context context, String message) {
        showCancelableProgressDialog(context, message, true);
    }

    /**
     * Reuses the one dialog while the context is the same. For a new context it cancels the old
     * dialog and builds a new one; the finally block creates it even when cancel throws.
     */
    public static void showCancelableProgressDialog(Context context, String message, boolean cancelable) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(context, R.style.dialog);
        } else if (progressDialog.getContext() != context) {
            try {
                progressDialog.cancel();
                progressDialog = null;
            } catch (Exception e) {
            } finally {
                progressDialog = new ProgressDialog(context, R.style.dialog);
            }
        }
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(cancelable);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(message);
        // Calling show again on a dialog that is already showing is avoided, so a repeat call only
        // updates the message.
        if (!(progressDialog == null || progressDialog.isShowing())) {
            progressDialog.show();
        }
    }

    /**
     * Cancels any earlier toast before making a new one, so a new message replaces the old one
     * instead of queuing behind it. Off the main thread, the work is posted to the AppHandlers
     * handler.
     */
    public static void showToast(final Context context, final String text, final int duration) {
        if (toast == null) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                toast = Toast.makeText(context, text, duration);
                toast.show();
            } else {
                AppHandlers.getHandler().post(new Runnable() {
                    public void run() {
                        toast = Toast.makeText(context, text, duration);
                        toast.show();
                    }
                });
            }
        } else if (Looper.myLooper() == Looper.getMainLooper()) {
            toast.cancel();
            toast = Toast.makeText(context, text, duration);
            toast.show();
        } else {
            AppHandlers.getHandler().post(new Runnable() {
                public void run() {
                    toast.cancel();
                    toast = Toast.makeText(context, text, duration);
                    toast.show();
                }
            });
        }
    }

    /**
     * Returns null instead of throwing when data is null or too short for start + length; a
     * negative start or length is not checked.
     */
    public static byte[] subBytes(byte[] data, int start, int length) {
        if (data == null || data.length < start + length) {
            return null;
        }
        byte[] result = new byte[length];
        System.arraycopy(data, start, result, 0, length);
        return result;
    }

    /**
     * Returns the payload on success, null for a wrong header, length or type, and the one-byte
     * array {5} when the checksum fails. Callers can tell a checksum failure apart from other
     * rejections that way.
     */
    public static byte[] parseResponse(byte[] packet, byte type) {
        if (!hasHeader(packet, (byte) -6)) {
            return null;
        }
        // The length byte is read signed, so a packet longer than 127 bytes never matches and is
        // rejected.
        int length = packet[1];
        if (packet.length > 2 && packet.length == length) {
            if (packet[2] != type) {
                return null;
            }
            byte[] sessionKey = LockSettings.getInstance().getSessionKey();
            if (sessionKey == null) {
                sessionKey = new byte[]{0, 0};
            }
            byte[] receivedChecksum = subBytes(packet, packet.length - 2, 2);
            // The checksum is verified with the session key in place of the trailing two bytes
            byte[] keyed = new byte[packet.length];
            System.arraycopy(packet, 0, keyed, 0, packet.length);
            keyed[packet.length - 2] = sessionKey[0];
            keyed[packet.length - 1] = sessionKey[1];
            byte[] checksum = checksum(keyed);
            if (arraysEqual(receivedChecksum, checksum)) {
                if (packet[2] == type) {
                    // Only an accepted reply updates the session key, so a rejected packet leaves
                    // the chain where it was.
                    LockSettings.getInstance().setSessionKey(receivedChecksum);
                    // Drops the header, length and type bytes at the front and the two random
                    // bytes and two checksum bytes at the end; an 11-byte packet yields the four
                    // bytes from index 3.
                    return subBytes(packet, 3, (packet.length - 3) - 4);
                }
                return null;
            }
            printLog("校验错误");
            return new byte[]{(byte) 5};
        }
        return null;
    }
}

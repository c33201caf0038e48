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

    public static byte[] appendByte(byte[] bArr, byte b) {
        byte[] bArr2 = new byte[(bArr.length + 1)];
        if (bArr.length > 0) {
            System.arraycopy(bArr, 0, bArr2, 0, bArr.length);
        }
        bArr2[bArr.length] = b;
        return bArr2;
    }

    public static byte[] concat(byte[] bArr, byte[] bArr2) {
        byte[] bArr3 = new byte[(bArr.length + bArr2.length)];
        if (bArr.length > 0) {
            System.arraycopy(bArr, 0, bArr3, 0, bArr.length);
        }
        if (bArr2.length > 0) {
            System.arraycopy(bArr2, 0, bArr3, bArr.length, bArr2.length);
        }
        return bArr3;
    }

    public static byte[] concatPadded(byte[] bArr, byte[] bArr2, int i) {
        int i2 = 0;
        byte[] bArr3 = new byte[(bArr.length + i)];
        if (bArr.length > 0) {
            System.arraycopy(bArr, 0, bArr3, 0, bArr.length);
        }
        if (bArr2.length > 0) {
            System.arraycopy(bArr2, 0, bArr3, bArr.length, bArr2.length);
        }
        for (int length = bArr.length + bArr2.length; length < i - bArr2.length; length++) {
            bArr3[length] = (byte) i2;
        }
        return bArr3;
    }

    public static String toHex(byte[] bArr) {
        int i = 0;
        char[] toCharArray = "0123456789ABCDEF".toCharArray();
        char[] cArr = new char[(bArr.length * 2)];
        StringBuilder stringBuilder = new StringBuilder();
        while (i < bArr.length) {
            int i2 = bArr[i] & 255;
            int i3 = i * 2;
            cArr[i3] = toCharArray[i2 >>> 4];
            cArr[i3 + 1] = toCharArray[i2 & 15];
            stringBuilder.append(cArr[i3]);
            stringBuilder.append(cArr[i3 + 1]);
            if (i != bArr.length - 1) {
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

    public static void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                progressDialog.cancel();
                progressDialog = null;
            } catch (Exception e) {
            }
        }
    }

    public static boolean arraysEqual(byte[] bArr, byte[] bArr2) {
        if (bArr.length != bArr2.length) {
            return false;
        }
        Integer valueOf = Integer.valueOf(0);
        Integer valueOf2 = Integer.valueOf(Math.min(bArr.length, bArr2.length));
        while (valueOf.intValue() < valueOf2.intValue()) {
            if (bArr[valueOf.intValue()] != bArr2[valueOf.intValue()]) {
                return false;
            }
            valueOf = Integer.valueOf(valueOf.intValue() + 1);
        }
        return true;
    }

    private static byte[] checksum(byte[] bArr) {
        int crc = (int) CRC.calculateCRC(CRC.Parameters.CCITT, bArr);
        byte[] bArr2 = new byte[2];
        bArr2[1] = (byte) crc;
        bArr2[0] = (byte) (crc >> 8);
        return bArr2;
    }

    private static boolean hasHeader(byte[] bArr, byte b) {
        return bArr[0] == b;
    }

    public static byte[] buildPacket(byte b, byte[] bArr) {
        byte[] randomTwoBytes = randomTwoBytes();
        byte[] sessionKey = LockSettings.getInstance().getSessionKey();
        if (sessionKey == null) {
            sessionKey = new byte[]{(byte) 0, (byte) 0};
        }
        byte length = (byte) ((bArr.length + 3) + (randomTwoBytes.length + sessionKey.length));
        // The checksum covers header, length, command, payload and random bytes followed by the session key
        byte[] checksum = checksum(concat(concat(concat(appendByte(appendByte(appendByte(new byte[0], (byte) -6), length), b), bArr), randomTwoBytes), sessionKey));
        byte[] concat = concat(concat(concat(appendByte(appendByte(appendByte(new byte[0], (byte) -6), length), b), bArr), randomTwoBytes), checksum);
        printLog("packet:" + toHex(concat));
        LockSettings.getInstance().setSessionKey(checksum);
        return concat;
    }

    public static void printLog(final String str) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            System.out.println("print:" + str);
        } else {
            AppHandlers.getHandler().post(new Runnable() {
                public void run() {
                    System.out.println("print:" + str);
                }
            });
        }
    }

    public static byte[] randomTwoBytes() {
        int nextInt = new Random(System.currentTimeMillis()).nextInt(65535);
        byte[] bArr = new byte[2];
        bArr[1] = (byte) nextInt;
        bArr[0] = (byte) (nextInt >> 8);
        return bArr;
    }

    public static byte randomByte() {
        return (byte) new Random(System.currentTimeMillis()).nextInt(255);
    }

    public static void showAlertDialog(Context context, String str) {
        Resources resources = context.getResources();
        alertDialog = new AlertDialog.Builder(context).setTitle(str).setNegativeButton(resources.getString(R.string.confirmButton), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        }).create();
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
    }

    public static void showProgressDialog(Context context, String str) {
        showCancelableProgressDialog(context, str, true);
    }

    public static void showCancelableProgressDialog(Context context, String str, boolean z) {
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
        progressDialog.setCancelable(z);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(str);
        if (!(progressDialog == null || progressDialog.isShowing())) {
            progressDialog.show();
        }
    }

    public static void showToast(final Context context, final String str, final int i) {
        if (toast == null) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                toast = Toast.makeText(context, str, i);
                toast.show();
            } else {
                AppHandlers.getHandler().post(new Runnable() {
                    public void run() {
                        toast = Toast.makeText(context, str, i);
                        toast.show();
                    }
                });
            }
        } else if (Looper.myLooper() == Looper.getMainLooper()) {
            toast.cancel();
            toast = Toast.makeText(context, str, i);
            toast.show();
        } else {
            AppHandlers.getHandler().post(new Runnable() {
                public void run() {
                    toast.cancel();
                    toast = Toast.makeText(context, str, i);
                    toast.show();
                }
            });
        }
    }

    public static byte[] subBytes(byte[] bArr, Integer num, Integer num2) {
        if (bArr == null || bArr.length < num.intValue() + num2.intValue()) {
            return null;
        }
        byte[] bArr2 = new byte[num2.intValue()];
        System.arraycopy(bArr, num.intValue(), bArr2, 0, num2.intValue());
        return bArr2;
    }

    public static byte[] parseResponse(byte[] bArr, byte b) {
        if (!hasHeader(bArr, (byte) -6)) {
            return null;
        }
        int i = bArr[1];
        if (bArr.length > 2 && bArr.length == i) {
            if (bArr[2] != b) {
                return null;
            }
            byte[] sessionKey = LockSettings.getInstance().getSessionKey();
            if (sessionKey == null) {
                sessionKey = new byte[]{(byte) 0, (byte) 0};
            }
            byte[] subBytes = subBytes(bArr, Integer.valueOf(bArr.length - 2), Integer.valueOf(2));
            // The checksum is verified with the session key in place of the trailing two bytes
            byte[] bArr2 = new byte[bArr.length];
            System.arraycopy(bArr, 0, bArr2, 0, bArr.length);
            int length2 = bArr.length - 2;
            bArr2[length2] = sessionKey[0];
            bArr2[bArr.length - 1] = sessionKey[1];
            byte[] checksum = checksum(bArr2);
            if (arraysEqual(subBytes, checksum)) {
                if (bArr[2] == b) {
                    LockSettings.getInstance().setSessionKey(subBytes);
                    return subBytes(bArr, Integer.valueOf(3), Integer.valueOf((bArr.length - 3) - 4));
                }
                return null;
            }
            printLog("校验错误");
            return new byte[]{(byte) 5};
        }
        return null;
    }
}

package com.melderel.ev.whiteboard;

import android.graphics.Bitmap;

import com.melderel.ev.api.ApiClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Uploads a whiteboard background image to the UCM server.
 */
public class UploadBgUtils {

    /**
     * Encodes the bitmap as JPEG and uploads it under the MD5 (hex) of those bytes. Blocks, so it
     * runs off the main thread. Returns that name on success and "failure" on an HTTP error; a
     * network failure throws.
     */
    public static String uploadAvatar(Bitmap bitmap) throws IOException, NoSuchAlgorithmException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] jpeg = baos.toByteArray();
        byte[] digest = MessageDigest.getInstance("MD5").digest(jpeg);
        String imgMD5Name = String.format("%032x", new BigInteger(1, digest));
        return ApiClient.uploadBackground(imgMD5Name, jpeg).isSuccessful() ? imgMD5Name : "failure";
    }
}

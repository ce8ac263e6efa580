/*
 * Scans an APK as a zip stream and reports the MD5 hex digest of its META-INF signing files under
 * three fixed keys. CERT_SF holds the digest of a .SF entry, MANIFEST_MF a .MF entry, and CERT_RSA
 * a .RSA or .DSA entry. The zip stream signals end of stream at the end of each entry, so
 * readBytes drains only the current entry, and those bytes go to Md5Util. A nonexistent path
 * returns null; any other failure returns the map as filled so far.
 */
package com.ixtatec.josdk;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ApkSignatureReader {


    /**
     * 从输入流读取数据
     *
     * @param inputStream
     * @return
     */
    public static byte[] readBytes(InputStream inputStream) {
        // Reads 1024-byte chunks until read returns -1. On an IOException it returns null rather
        // than a partial array. The stream is left open, so the caller keeps ownership.
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            byte[] ret = null;
            int c;
            while ((c = inputStream.read(buffer, 0, 1024)) != -1) {
                byteArrayOutputStream.write(buffer, 0, c);
            }
            ret = byteArrayOutputStream.toByteArray();

            byteArrayOutputStream.close();
            return ret;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 获取签名文件
     *
     * @param apkPath
     * @return 返回对应文件的MD5值
     */
    public static Map<String, String> getCertificates(String apkPath) {
        // Pre-filling with "" gives callers a value for every key even when no matching entry
        // exists. It also lets the stop test at the end of the loop use isEmpty.
        Map<String, String> ret = new HashMap<String, String>();
        ret.put("CERT_SF", "");
        ret.put("CERT_RSA", "");
        ret.put("MANIFEST_MF", "");
        try {
            File apkFile = new File(apkPath);
            if (!apkFile.exists()) {
                return null;
            }
            ZipInputStream zipInputStream = new ZipInputStream(new FileInputStream(apkPath));

            ZipEntry zipEntry = null;

            // matches() needs the whole name to fit the pattern. "META-INF/CERT.SF" matches
            // pattern0, but "META-INF/CERT.SF.bak" does not. ".*" also spans slashes, so entries
            // in subfolders of META-INF match too.
            Pattern pattern0 = Pattern.compile("META-INF/.*\\.SF");
            Pattern pattern1 = Pattern.compile("META-INF/.*\\.RSA");
            Pattern pattern2 = Pattern.compile("META-INF/.*\\.MF");
            Pattern pattern3 = Pattern.compile("META-INF/.*\\.DSA");

            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                if (zipEntry.isDirectory()) {
                    continue;
                }
                String zipEntryName = zipEntry.getName();
                Matcher matcher = pattern0.matcher(zipEntryName);
                if (matcher.matches()) {
                    // readBytes consumes the rest of the entry. A name can end in only one of the
                    // four suffixes, so at most one branch reads each entry.
                    byte[] data = readBytes(zipInputStream);
                    String md5 = Md5Util.md5Hex(data);
                    ret.put("CERT_SF", md5);
                }

                matcher = pattern1.matcher(zipEntryName);

                if (matcher.matches()) {
                    byte[] data = readBytes(zipInputStream);
                    String md5 = Md5Util.md5Hex(data);
                    // Unlike the SF and MF branches, CERT_RSA is only replaced by a non-empty
                    // digest.
                    if (!TextUtils.isEmpty(md5))
                        ret.put("CERT_RSA", md5);
                }

                matcher = pattern2.matcher(zipEntryName);

                if (matcher.matches()) {
                    byte[] data = readBytes(zipInputStream);
                    String md5 = Md5Util.md5Hex(data);
                    ret.put("MANIFEST_MF", md5);
                }

                matcher = pattern3.matcher(zipEntryName);

                if (matcher.matches()) {
                    // A .DSA digest goes under the same CERT_RSA key. If both kinds exist, the
                    // entry that comes later in zip order wins.
                    byte[] data = readBytes(zipInputStream);
                    String md5 = Md5Util.md5Hex(data);
                    if (!TextUtils.isEmpty(md5))
                        ret.put("CERT_RSA", md5);
                }

                // Scanning stops at the first entry after which all three keys are non-empty.
                // Later entries are never read.
                if (!TextUtils.isEmpty(ret.get("CERT_RSA")) && (!TextUtils.isEmpty(ret.get("CERT_SF")))
                        && !TextUtils.isEmpty(ret.get("MANIFEST_MF"))) {
                    break;
                }
            }
            //关闭最后一个entry
            zipInputStream.closeEntry();

        } catch (IOException e) {
            // On an IO error, digests collected before the failure stay in the returned map.
            e.printStackTrace();
        }

        return ret;

    }
}

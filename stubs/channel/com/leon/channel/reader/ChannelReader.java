package com.leon.channel.reader;

import java.io.File;
import java.util.zip.ZipFile;

/**
 * Stand-in for the channel reader library, which no registry reached here serves. The channel is
 * the text of the APK's zip comment.
 */
public class ChannelReader {

    /**
     * Returns null when the APK has no comment or can't be read.
     */
    public static String getChannel(File apk) {
        try (ZipFile zip = new ZipFile(apk)) {
            return zip.getComment();
        } catch (Exception e) {
            return null;
        }
    }
}

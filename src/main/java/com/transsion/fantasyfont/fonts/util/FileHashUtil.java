/*
 * Computes a file's SHA-256 digest as a lowercase hex string, reading the file in 16 KB chunks.
 * Returns null for a path that is not an existing regular file, or when reading or hashing fails.
 */
package com.transsion.fantasyfont.fonts.util;

import android.util.Log;

import java.io.File;
import java.io.RandomAccessFile;
import java.security.MessageDigest;

/**
 * 计算文件的 SHA-256 摘要
 */

public class FileHashUtil
{
    /**
     * 文件的 SHA-256 摘要（十六进制）
     */
    public static String sha256OfFile( String filePath ) {
        File file = new File( filePath );
        if( !file.isFile() || !file.exists() ) {
            return null;
        }

        String sha256 = null;

        try {
            RandomAccessFile ras = new RandomAccessFile( filePath, "r" );
            MessageDigest digest = MessageDigest.getInstance( "SHA-256" );

            byte [] buffer = new byte[16384];//每次处理的数据大小：16kb
            long fileLen = ras.length();
            long pos = 0;

            while( pos < fileLen ) {
                long toLeft = fileLen - pos;
                // Reads a full buffer until fewer than 16384 bytes remain; for example, a
                // 40000-byte file is read as 16384, 16384, then 7232.
                int readCount = toLeft >= buffer.length ? buffer.length : (int) (toLeft);

                ras.read( buffer,0,readCount );
                digest.update( buffer,0,readCount );

                pos += readCount;
            }
            ras.close();

            byte[] hash = digest.digest();

            StringBuilder hexString = new StringBuilder();

            for( int i = 0; i < hash.length; i++ ) {
                // Masking with 0xFF turns a negative byte such as -1 into 255, "ff". A one-digit
                // result like "a" is padded to "0a", so a successful result has 64 characters.
                String s = Integer.toHexString( 0xFF & hash[i] );
                if( s.length() == 1 ) {
                    hexString.append( "0" );
                }
                hexString.append( s );
            }
            sha256 = hexString.toString();
            Log.d( "SHA256Util","checkFileSha256 path:"+ filePath+ " hash:"+ sha256 );
        } catch( Exception e ) {
            Log.e( "SHA256Util", "checkFileSha256 failed! path:" + filePath + " hash:" + sha256,e );
        }

        return sha256;
    }
}

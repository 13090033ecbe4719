/*
 * Keeps a list of .ttf file names found under /system/fonts/free for the current locale and
 * matches font names against it. listFontFiles must run first: it clears and refills the shared
 * list, and while the list is empty hasFontFor returns false and findFontFile returns null.
 * Matching reduces a name to a stem, which is the text before the first hyphen minus anything up
 * to the first underscore, plus an optional third hyphen part. It then looks for that text inside
 * the scanned names.
 */
package com.transsion.fantasyfont.fonts.util;

import android.util.Log;

import com.transsion.fantasyfont.data.FontDownloader;
import com.transsion.fantasyfont.data.FontFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FontFileFinder
{
    private static FontFileFinder instance;
    /**
     * Holds bare file names, not paths, possibly with duplicates from different folders. The same
     * list object is returned to callers.
     */
    private final List<String> fontFileNames = new ArrayList<>();

    public static FontFileFinder getInstance() {
        if( instance == null ) {
            instance = new FontFileFinder();
        }
        return instance;
    }

    public List<String> listFontFiles() {
        this.fontFileNames.clear();
        String language = Locale.getDefault().getLanguage();
        String[] fontPaths;
        int i;
        // Null parts mean a single folder named after the language. Otherwise each part picks one
        // folder; for example, part "latin" gives /system/fonts/free/latin.
        String[] fontParts = FontDownloader.getFontParts( language );
        if( fontParts == null ) {
            fontPaths = new String[1];
            fontPaths[0] = "/system/fonts/free/" + language;
        } else {
            fontPaths = new String[fontParts.length];
            for( i = 0; i < fontParts.length; i++ ) {
                String fontPart = fontParts[i];

                switch( fontPart ) {
                    case "zh":
                        String country = Locale.getDefault().getCountry();
                        // Chinese in China uses /system/fonts/free/zh, and other countries add the
                        // country; for example, zh with TW gives /system/fonts/free/zh_TW.
                        if( Locale.CHINA.getCountry().equals( country ) ) {
                            fontPaths[i] = "/system/fonts/free/" + language;
                        } else {
                            fontPaths[i] = "/system/fonts/free/" + language + "_" + country;
                        }
                        break;
                    case "latin":
                        fontPaths[i] = "/system/fonts/free/" + "latin";
                        break;
                    case "latin1047":
                        fontPaths[i] = "/system/fonts/free/" + "latin1047";
                        break;
                    default:
                        fontPaths[i] = "/system/fonts/free/" + language;
                        break;
                }
            }
        }

        // 扫描所有字体路径
        for( String fontPath : fontPaths ) {
            scanDirectory( new File( fontPath ) );
        }
        return fontFileNames;
    }

    private void scanDirectory( File file ) {
        // Recurses into subfolders; a missing or unreadable folder adds nothing.
        if( file.isDirectory() ) {
            File[] fontFiles = file.listFiles();
            if( fontFiles != null ) {
                for( File font :
                    fontFiles ) {
                    if( font.isDirectory() ) {
                        scanDirectory( font );
                    } else {
                        if( font.getName().endsWith( ".ttf" ) ) {
                            this.fontFileNames.add( font.getName() );
                        }
                    }
                }
            }
        }
    }

    public boolean hasFontFor( String fontFile ) {
        if( this.fontFileNames != null && this.fontFileNames.size() != 0 ) {
            // Any name containing Roboto-Regular counts as available whenever the list is
            // non-empty.
            if( fontFile.contains( "Roboto-Regular" ) ) {
                return true;
            }
            String fontFileNoExt = null;
            if( fontFile.contains( "-" ) ) {
                fontFileNoExt = fontFile.split( "-" )[0];
            } else if( fontFile.contains( "." ) ) {
                fontFileNoExt = fontFile.substring( 0, fontFile.indexOf( "." ) );
            }

            if( fontFileNoExt.contains( "_" ) ) {
                // Only the part after the first underscore is kept; for example, "Fancy_Comic"
                // becomes "Comic".
                fontFileNoExt = fontFileNoExt.substring( fontFileNoExt.indexOf( "_" ) + 1, fontFileNoExt.length() );
            }

            // With three or more hyphen parts, as in "Fancy_Comic-Bold-Ext.ttf", a scanned name
            // containing "Comic" or "Ext" returns true. If the third part has no dot, the result
            // is false.
            if( fontFile.contains( "-" ) && fontFile.split( "-" ).length > 2 ) {
                String extPart = fontFile.split( "-" )[2];
                boolean result = false;
                if( extPart.contains( "." ) ) {
                    String ext = extPart.substring( 0, extPart.indexOf( "." ) );
                    for( String tmpFile : this.fontFileNames ) {
                        if( tmpFile.contains( fontFileNoExt ) || tmpFile.contains( ext ) ) {
                            result = true;
                            break;
                        }
                    }
                }
                return result;
            }

            boolean result = false;
            // Names such as "Comic-Regular.ttf" or "Comic.ttf" need a scanned name that contains
            // "Comic".
            for( String tempFile : this.fontFileNames ) {
                if( tempFile.contains( fontFileNoExt ) ) {
                    result = true;
                    break;
                }
            }
            return result;
        }

        return false;
    }

    public File findFontFile( FontFile fontFile ) {
        if( this.fontFileNames == null || this.fontFileNames.size() == 0 ) {
            return null;
        }
        String file = fontFile.getFileName();
        if( file == null ) {
            Log.i( "FontUtils", "mFontFile.getFileName() ==null " );
            return null;
        }
        // Unlike hasFontFor, a Roboto-Regular name yields null here rather than a match.
        if( file.contains( "Roboto-Regular" ) ) {
            return null;
        }

        String fontFileNoExt = null;
        if( file.contains( "-" ) ) {
            fontFileNoExt = file.split( "-" )[0];
        } else if( file.contains( "." ) ) {
            fontFileNoExt = file.substring( 0, fontFile.getFileName().indexOf( "." ) );
        }

        if( fontFileNoExt.contains( "_" ) ) {
            fontFileNoExt = fontFileNoExt.substring( fontFileNoExt.indexOf( "_" ) + 1, fontFileNoExt.length() );
        }

        File result = null;

        // The loop has no break, so the last matching scanned name wins.
        if( file.contains( "-" ) && file.split( "-" ).length > 2 ) {
            String extPart = file.split( "-" )[2];
            if( extPart.contains( "." ) ) {
                String ext = extPart.substring( 0, extPart.indexOf( "." ) );
                for( String tmpFile : this.fontFileNames ) {
                    if( tmpFile.contains( fontFileNoExt ) || tmpFile.contains( ext ) ) {
                        // The path is built from the font's locale and the bare name, not from the
                        // folder where the scan found the file.
                        result = new File( "/system/fonts/free/" + fontFile.getLocale() + "/" + tmpFile );
                    }
                }
            }
        } else {
            for( String tempFile : this.fontFileNames ) {
                if( tempFile.contains( fontFileNoExt ) ) {
                    result = new File( "/system/fonts/free/" + fontFile.getLocale() + "/" + tempFile );
                }
            }
        }
        return result;
    }

    public String simplifyFontName( String fileName ) {
        if( fileName != null && fileName.length() > 0 ) {
            if( fileName.contains( "Roboto-Regular" ) ) {
                return "Roboto-Regular";
            } else {
                // A name without a hyphen, such as "Comic.ttf", is returned unchanged, extension
                // included.
                if( !fileName.contains( "-" ) ) {
                    return fileName;
                }
                // Takes the text before the first hyphen and then its last underscore part. For
                // example, "Fancy_Bold_Comic-Regular.ttf" gives "Comic", whereas the matching
                // above would keep "Bold_Comic".
                fileName = fileName.split( "-" )[0];
                if( fileName.contains( "_" ) ) {
                    String[] tempName = fileName.split( "_" );
                    fileName = tempName[tempName.length - 1];
                }
                return fileName;
            }
        }
        // Null or empty input gives null.
        return null;
    }
}

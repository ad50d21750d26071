/*
 * Maps each FilePathType to a directory in app-private, cache or public external storage, and
 * builds file paths under those roots, creating most of the directories on demand. The readers,
 * listers and image writers all resolve their directory through getRootDir, so a new location
 * needs both an enum value and a switch case. Images are written as full-quality PNG files with
 * the .png suffix. Text reads turn any IOException into a null result. Drawing files carry a
 * numeric identifier, taken from the first run of digits in their name, which both
 * renameDrawingFile and the text-file sort rely on.
 */
package com.zalrorex.liveboard.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileUtility {

    public static final String EXT_TEXT = ".txt";

    public static final String EXT_IMAGE = ".png";

    public static final String EXT_PDF = ".pdf";

    public static final String EXT_VIDEO = ".mp4";

    /**
     * Matches a whole name and captures its first run of digits in group 1: "Drawing_42.png"
     * yields 42, while a name with no digit does not match.
     */
    private static final Pattern PATTERN_DRAWING_ITEM = Pattern
            .compile("[^\\d]*(\\d+).*");

    /**
     * Each value selects one case in getRootDir; a value without a case there makes getRootDir
     * throw IllegalArgumentException.
     */
    public enum FilePathType {
        GALLERY, OLD_STORAGE, STORAGE, BACKGROUND, PROFILE, DRAWINGS, ACTIONS, PAGES, VIDEOS, SHARED, PDF
    }

    public enum FileExtensionType {
        DRAWING
    }

    /**
     * Resolves relativePath under the OLD_STORAGE root and returns the whole content with every
     * line ended by '\n', including the last one; returns null both when the file is missing and
     * when reading fails, so callers cannot tell the two apart.
     */
    public static String readText(Context context, String relativePath) {
        File file = new File(getRootDir(context, FilePathType.OLD_STORAGE), relativePath);
        if (!file.exists()) {
            return null;
        }

        StringBuilder text = new StringBuilder();
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(file));

            String line;
            while ((line = br.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
        } catch (IOException e) {
            // Nulling the builder marks the failure, so the code after finally returns null rather
            // than partial text.
            text = null;
        } finally {
            IOUtils.close(br);
        }
        if (text != null) {
            return text.toString();
        }
        return null;
    }

    /**
     * Unlike readText, takes a full path, has no existence check (a missing file raises
     * FileNotFoundException, an IOException, and so yields null), and joins lines with no
     * separator, so a file holding "a" and "b" on two lines comes back as "ab".
     */
    public static String readTextFromFile(String filePath) {
        File file = new File(filePath);

        StringBuilder text = new StringBuilder();
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(file));

            String line;
            while ((line = br.readLine()) != null) {
                text.append(line);
            }
        } catch (IOException e) {
            text = null;
        } finally {
            IOUtils.close(br);
        }
        if (text != null) {
            return text.toString();
        }
        return null;
    }

    public static boolean fileExists(Context context, String relativePath, FilePathType pathType) {
        File root = getRootDir(context, pathType);
        File file = new File(root, relativePath);
        return file.exists();
    }

    /**
     * Takes the numeric identifier from the name without its extension, looks up Drawing_<id>.png
     * in the STORAGE root (the app files dir) and, if it exists, renames it to the part of file's
     * name up to and including the last underscore plus newObjectId. Example: "Drawing_7.txt"
     * gives 7, so Drawing_7.png becomes Drawing_<newObjectId>.png. The name must contain a '.',
     * otherwise substring is called with -1 and throws.
     */
    public static void renameDrawingFile(Context context, File file, long newObjectId) {
        String fileName = file.getName();
        int identifier = getIdentifierNumber(fileName.substring(0, fileName.lastIndexOf(".")));

        File imageFile = getImageFileById(context, identifier, FilePathType.STORAGE);
        if (imageFile.exists()) {
            // With no underscore in the name, lastIndexOf returns -1, the prefix is empty and the
            // new name is just the id.
            String newName = fileName.substring(0, fileName.lastIndexOf("_") + 1);
            newName += newObjectId;
            imageFile.renameTo(new File(context.getFilesDir(), newName + EXT_IMAGE));
        }
    }

    /**
     * OLD_STORAGE, VIDEOS and STORAGE are returned without any mkdir call; every other case
     * creates its directory first. SHARED uses mkdir, which only creates the last level and works
     * because the cache dir already exists. GALLERY and DRAWINGS point into shared public storage,
     * while BACKGROUND, SHARED and PDF live in cache directories the system may clear.
     */
    public static File getRootDir(Context context, FilePathType pathType) {
        File storageDir;
        switch (pathType) {
            case OLD_STORAGE:
                storageDir = context.getExternalFilesDir("storage");
                break;
            case VIDEOS:
                storageDir = context.getExternalFilesDir("Videos");
                break;
            case GALLERY:
                storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES + "/LiveBoard");
                storageDir.mkdirs();
                break;
            case PROFILE:
                storageDir = new File(context.getExternalFilesDir("storage"), "Profile");
                storageDir.mkdirs();
                break;
            case BACKGROUND:
                storageDir = new File(context.getExternalCacheDir(), "Background");
                storageDir.mkdirs();
                break;
            case DRAWINGS:
                storageDir = Environment.getExternalStoragePublicDirectory("LiveBoard/Drawings");
                storageDir.mkdirs();
                break;
            case ACTIONS:
                storageDir = new File(context.getFilesDir(), "Actions");
                storageDir.mkdirs();
                break;
            case PAGES:
                storageDir = new File(context.getFilesDir(), "Pages");
                storageDir.mkdirs();
                break;
            case SHARED:
                storageDir = new File(context.getCacheDir(), "Shared");
                storageDir.mkdir();
                break;
            case PDF:
                storageDir = new File(context.getCacheDir(), "PDF");
                storageDir.mkdirs();
                break;
            case STORAGE:
                storageDir = context.getFilesDir();
                break;
            default:
                throw new IllegalArgumentException("FilePathType: " + pathType);
        }
        return storageDir;
    }

    /**
     * Only builds the path and does not create the file, so the same board name always maps to the
     * same file and a later export overwrites it.
     */
    public static File getBoardPdfCachedFile(Context context, String boardName) {
        String fileName = boardName + EXT_PDF;
        File pdfRoot = getRootDir(context, FilePathType.PDF);
        return new File(pdfRoot, fileName);
    }

    public static File storeImage(Context context, Bitmap bitmap, String fileName, FilePathType pathType, boolean recycleBitmap) {
        File storageDir = getRootDir(context, pathType);
        return storeImage(bitmap, fileName, storageDir, recycleBitmap);
    }

    /**
     * Writes the bitmap as PNG (quality 100 is ignored by Android for the lossless PNG format) to
     * path/fileName.png, truncating any existing file; a missing path gets only its last level
     * created. An IOException is logged and the File is still returned, so it may be absent or
     * partial. When recycleBitmap is true the bitmap is recycled even on failure, and the caller
     * must not use it afterwards.
     */
    public static File storeImage(Bitmap bitmap, String fileName, File path, boolean recycleBitmap) {
        if (!path.exists()) {
            path.mkdir();
        }

        File file = new File(path, fileName + EXT_IMAGE);
        FileOutputStream fos = null;
        try {
            try {
                fos = new FileOutputStream(file, false /* append? */);
                BufferedOutputStream bos = new BufferedOutputStream(fos);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
                bos.flush();
                bos.close();
            } catch (IOException ex) {
                LogUtils.logException(ex);
            }
        } finally {
            if (recycleBitmap && bitmap != null) {
                bitmap.recycle();
            }
            // Closes the underlying stream when compress or flush threw before bos.close ran; on
            // success it was already closed through bos.
            IOUtils.close(fos);
        }
        return file;
    }

    /**
     * Images for one action go into ACTIONS/<actionId>/, the same folder getActionImagesFolder
     * returns; storeImage can create that subfolder with mkdir because getRootDir has already
     * created ACTIONS.
     */
    public static File storeImageAction(Context context, Bitmap bitmap, String fileName, long actionId, boolean recycleBitmap) {
        File actionDir = getRootDir(context, FilePathType.ACTIONS);
        File storageDir = new File(actionDir, String.valueOf(actionId));

        return storeImage(bitmap, fileName, storageDir, recycleBitmap);
    }

    /**
     * Same PNG write as storeImage, but always into a getRootDir root and never recycling, so one
     * bitmap can be reused across many writes, as the thumbnail generator does.
     */
    public static File storeImageWithoutRecycle(Context context, Bitmap bitmap, String fileName, FilePathType pathType) {
        File storageDir = getRootDir(context, pathType);
        File file = new File(storageDir, fileName + EXT_IMAGE);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file, false /* append? */);
            BufferedOutputStream bos = new BufferedOutputStream(fos);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
            bos.flush();
            bos.close();
        } catch (IOException ex) {
            LogUtils.logException(ex);
        } finally {
            IOUtils.close(fos);
        }
        return file;
    }

    /**
     * Copies src over dst with a single transferTo call from position 0 for the source size; any
     * IOException is swallowed, leaving dst absent or partly written with no signal to the caller.
     * The channels are closed through their streams.
     */
    public static void copyFile(File src, File dst) {
        FileChannel inC = null;
        FileChannel outC = null;
        FileInputStream inS = null;
        FileOutputStream outS = null;
        try {
            inS = new FileInputStream(src);
            outS = new FileOutputStream(dst);
            inC = inS.getChannel();
            outC = outS.getChannel();
            inC.transferTo(0, inC.size(), outC);
        } catch (IOException ex) {
            // copy failures are silently ignored
        } finally {
            IOUtils.close(inS);
            IOUtils.close(outS);
        }
    }

    /**
     * Builds the Drawing_<id>.png name that getIdentifierNumber parses back: id 12 gives
     * "Drawing_12.png".
     */
    public static File getImageFileById(Context context, long id, FilePathType pathType) {
        File storageDir = getRootDir(context, pathType);
        return new File(storageDir, "Drawing_" + id + EXT_IMAGE);
    }

    public static File getActionImagesFolder(Context context, long actionId) {
        File actionsFolder = getRootDir(context, FilePathType.ACTIONS);
        return new File(actionsFolder, String.valueOf(actionId));
    }

    /**
     * Thumbnails are named pageId_pageNumber.png, so page 3 of page id 5 is "5_3.png".
     */
    public static File getPageThumbnail(Context context, long pageId, int pageNumber) {
        File pagesFolder = getRootDir(context, FilePathType.PAGES);
        return new File(pagesFolder, pageId + "_" + pageNumber + EXT_IMAGE);
    }

    /**
     * Returns the .png files directly inside the root, in listing order; the suffix check is
     * case-sensitive, and a null listing (missing or unreadable dir) gives an empty list.
     */
    public static List<File> getImageFileList(Context context, FilePathType pathType) {
        List<File> listFiles = new LinkedList<>();
        File storageDir = getRootDir(context, pathType);
        File[] files = storageDir.listFiles();
        if (files == null) {
            return listFiles;
        }

        for (File f : files) {
            if (f.getName().endsWith(FileUtility.EXT_IMAGE)) {
                listFiles.add(f);
            }
        }
        return listFiles;
    }

    public static List<File> getStorageTextFileList(Context context) {
        List<File> listFiles = new LinkedList<File>();
        File storageDir = getRootDir(context, FileUtility.FilePathType.OLD_STORAGE);
        File[] files = storageDir.listFiles();
        if (files == null) {
            return listFiles;
        }

        for (File f : files) {
            if (f.getName().endsWith(FileUtility.EXT_TEXT)) {
                listFiles.add(f);
            }
        }

        // Orders by numeric identifier, so "Drawing_2.txt" comes before "Drawing_10.txt" where
        // plain string order would put 10 first; equal identifiers, including 0 for names without
        // digits, fall back to name order.
        Collections.sort(listFiles, new Comparator<File>() {
            @Override
            public int compare(File file1, File file2) {
                String name1 = file1.getName();
                String name2 = file2.getName();
                int id1 = getIdentifierNumber(name1);
                int id2 = getIdentifierNumber(name2);
                if (id1 == id2) {
                    return file1.getName().compareTo(file2.getName());
                }
                return id1 - id2;
            }
        });

        return listFiles;
    }

    /**
     * Returns 0 when the name contains no digit; a digit run too large for int makes parseInt
     * throw NumberFormatException.
     */
    public static int getIdentifierNumber(String fileName) {
        Matcher m = PATTERN_DRAWING_ITEM.matcher(fileName);
        boolean matchFound = m.matches();
        if (!matchFound) {
            return 0;
        }

        return Integer.parseInt(m.group(1));
    }
}
